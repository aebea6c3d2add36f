/*
 * Checked exception with no fields or message of its own.
 */
package com.cytevo.advmapmaker.engine.Exceptions;

public class LoadDataFailedException extends Exception {
}
