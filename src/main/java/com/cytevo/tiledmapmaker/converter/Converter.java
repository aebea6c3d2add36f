/*
 * Times a conversion and prints elapsed milliseconds to standard output, both per step and for the
 * whole run.
 */
package com.cytevo.tiledmapmaker.converter;

public class Converter {
	private long convertTimer = 0;
	private long convertTimerStep = 0;
	public void convertTimeStart(){
		convertTimer = System.currentTimeMillis();
		convertTimerStep = System.currentTimeMillis();
	}
	/**
	 * Prints the time since the last step, or since the start, then resets the step timer;
	 * convertTimeStart must run first.
	 */
	public void convertTimeStep(int version, String stepName){
		System.out.println("AZA conversion "+stepName+" ver: " + version + " " + (System.currentTimeMillis() - convertTimerStep));
		convertTimerStep = System.currentTimeMillis();
	}
	public void convertTimeEnd(int version){
		System.out.println("AZA conversion ver: " + version + " " + (System.currentTimeMillis() - convertTimer));
	}
}
