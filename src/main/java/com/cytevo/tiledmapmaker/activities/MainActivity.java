/*
 * Main screen of the map maker: it hosts either a local-maps home fragment or an online gallery
 * fragment in one container, switched by changeFrag from the drawer, the speed dial and the back
 * key. Local maps are .tmm files under TiledMapMaker/Maps in the app's external files directory.
 * loadFiles parses all of them into the shared list and hands it to the fragment matching
 * currentState. checkPermission(true) is the common reload entry, called after create, edit,
 * import, delete, login, logout and upload. Imported bytes, from the picker or from an incoming
 * SEND/VIEW intent, pass through checkDuplicate before saving. Publishing runs the Parse callback
 * chain prepareSend, updateObj, upLoadMap, and every failure ends in parseFailed.
 */
package com.cytevo.tiledmapmaker.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.adcolony.sdk.AdColony;
import com.android.billingclient.api.Purchase;
import com.cytevo.advmapmaker.activities.MapMakerCreateMapActivity;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.framework.activities.AboutUsActivity;
import com.cytevo.framework.config.AboutUsConfig;
import com.cytevo.framework.config.AdsConfig;
import com.cytevo.framework.listeners.OnFragmentListener;
import com.cytevo.framework.utils.AdsHandler;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ConsentHandler;
import com.cytevo.framework.utils.CrossPromotionHandler;
import com.cytevo.framework.utils.InappHandler;
import com.cytevo.framework.utils.LogHandler;
import com.cytevo.framework.utils.ParseFileUtils;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.framework.utils.Utils;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.TiledMapMakerApp;
import com.cytevo.tiledmapmaker.config.StoreConfig;
import com.cytevo.tiledmapmaker.fragments.GalleryFragment;
import com.cytevo.tiledmapmaker.fragments.HomeFragment;
import com.cytevo.tiledmapmaker.utils.Const;
import com.google.android.gms.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the fragment listener so attached fragments are stored and trigger a reload,
 * and as the drawer listener so menu items route through onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements OnFragmentListener, NavigationView.OnNavigationItemSelectedListener {
	private SpeedDialView speedDialView;
	private AdsConfig cfg;
	private HomeFragment homeFragment;
	private GalleryFragment galleryFragment;
	private NavigationView navigationView;
	private AzaProgressBar progressDialog;
	
	/**
	 * Each entry holds two fields split by a pipe: a label, then either "bold", a link or a blank.
	 * MARGIN and SMALL_MARGIN entries carry no visible label. The array is only read when the
	 * about-us item builds its AboutUsConfig.
	 */
	private String[] memberList = {
			"Co-Founders|bold",
			"Alex Rowan| ",
			"Sam Hollis| ",
			"Jamie Lark| ",
			"MARGIN| ",
			"Crew|bold",
			"Alex Rowan - Lead Programmer|https://profile.example/alex-rowan",
			"SMALL_MARGIN| ",
			"Sam Hollis - Lead Designer| ",
			"Robin Vale - Artist| ",
			"Morgan Reed - Web Programmer| ",
			"Jamie Lark - Tester Leader| ",
			"Casey Moore - Tester| ",
			"Taylor Brook - Tester| ",
			"Jordan Ash - Tester| ",
			"Riley Stone - Tester| ",
			"Drew Finch - Discord Admin| ",
			"SMALL_MARGIN| ",
			"Support us on :| ",
			"Patreon!|https://support.example/studio",
			"Buy me a Coffee | https://coffee.example/studio",
			"MARGIN| ",
			"Special thanks to:|bold",
			"Forgotten Adventures|https://www.patreon.com/forgottenadventures",
			"Pixelfern - Community artist| ",
			"Inkmoth - Community artist| ",
			"Kim Hart|https://kimhart.example",
			"MARGIN| "
	};
	
	/**
	 * A single instance, cleared and refilled by every loadFiles call and passed to whichever
	 * fragment's updateList is current, so fragments receive this same list object on each reload.
	 */
	private ArrayList<MapMakerMapFile> list = new ArrayList<>();
	/**
	 * STATE_HOME and STATE_GALLERY double as the index into the drawer menu that changeFrag
	 * checks.
	 */
	private final int STATE_HOME = 0;
	private final int STATE_GALLERY = 1;
	/**
	 * Starts at -1, matching neither state, so the first changeFrag(STATE_HOME) in onCreate is not
	 * skipped by the same-state check.
	 */
	private int currentState = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Must follow setContentView, because prepareAds calls checkAds, which looks up the ad
		// container view.
		prepareAds();
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		speedDialView = findViewById(R.id.speedDial);
		// The ids given to these three items are the ones the listener below switches on.
		speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.action_create, R.drawable.baseline_create_white_24)
				.setLabel(R.string.menu_action_create)
				.create());
		speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.action_import_file, R.drawable.baseline_folder_white_24)
				.setLabel(R.string.menu_action_import_file)
				.create());
		speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.action_import_online, R.drawable.baseline_cloud_download_white_24)
				.setLabel(R.string.adv_map_maker_menu_action_import_online)
				.create());
		
		// Create needs storage access first. Import-file opens the document picker with request
		// code PICK_MAP. Import-online only switches to the gallery.
		speedDialView.setOnActionSelectedListener(actionItem -> {
			switch (actionItem.getId()) {
				case R.id.action_create:
					if (checkPermission(false)) {
						Intent intent = new Intent(this, MapMakerCreateMapActivity.class);
						intent.putExtra("folderName", "TiledMapMaker");
						startActivityForResult(intent, Const.CREATE_MAP);
					}
					break;
				case R.id.action_import_file:
					Intent intent = new Intent();
					intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/tmm+xml","application/tmm","application/octet-stream"});
					intent.setType("*/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
					startActivityForResult(Intent.createChooser(intent, getString(R.string.load_map)), Const.PICK_MAP);
					break;
				case R.id.action_import_online:
					changeFrag(STATE_GALLERY);
					break;
			}
			return false;
		});
		// The log list is shown only when checkConsent returns false and checkCrossPromo also
		// returns false. Billing is prepared either way.
		boolean consent = ConsentHandler.getInstance().checkConsent(this);
		InappHandler.getInstance().prepareBilling(this, new StoreConfig());
		if (!consent) {
			if (!CrossPromotionHandler.getInstance().checkCrossPromo(this, 3,4, 2)) {
				LogHandler.getInstance().showLog(this, getLogList(this));
			}
		}
		
		
		// The toggle ties the toolbar's drawer icon to the drawer; syncState sets the icon to
		// match the drawer's current open or closed state.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		
		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		// Either verification flag counts as logged in for choosing the drawer menu. The same test
		// is repeated after login returns with LOGIN.
		if (ParseUser.getCurrentUser() != null && (ParseUser.getCurrentUser().getBoolean("emailVerified") || ParseUser.getCurrentUser().getBoolean("customEmailVerified"))) {
			navigationView.getMenu().clear();
			navigationView.inflateMenu(R.menu.activity_main_drawer_logout);
		} else {
			navigationView.getMenu().clear();
			navigationView.inflateMenu(R.menu.activity_main_drawer_login);
		}
		
		// Runs after navigationView is assigned, so changeFrag can mark the first drawer item as
		// checked.
		changeFrag(STATE_HOME);
		
		
		// Handles a map file opened or shared into the app from elsewhere, using the same
		// read-and-import path as the PICK_MAP result.
		Intent incomingIntent = getIntent();
		final String action = incomingIntent.getAction();
		final String type = incomingIntent.getType();
		if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) && type != null) {
			// Clearing the action means that a later getIntent() in this instance no longer
			// matches SEND or VIEW, so the same file is not imported a second time.
			incomingIntent.setAction(null);
			setIntent(incomingIntent);
			// These MIME types are the same three the import-file picker asks for.
			if ("application/tmm".equals(type) || "application/tmm+xml".equals(type) || "application/octet-stream".equals(type)) {
				
				
				// SEND delivers the file as the EXTRA_STREAM extra, while VIEW delivers it as the
				// intent's data URI.
				Uri path = Intent.ACTION_SEND.equals(action) ? incomingIntent.getParcelableExtra(Intent.EXTRA_STREAM) : incomingIntent.getData();
				if (path != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try (InputStream in = getContentResolver().openInputStream(path)) {
						byte[] buff = new byte[1024];
						int read;
						// A failed open leaves "in" null and a read error is swallowed, so "data"
						// can be empty or partial. MapMakerMapFile.create then decides, and
						// checkDuplicate reports a null result.
						while (in != null && (read = in.read(buff)) != -1) {
							out.write(buff, 0, read);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
					byte[] data = out.toByteArray();
					MapMakerMapFile map = MapMakerMapFile.create(data);
					checkDuplicate(map, data, true);
				}
			}
		}
		
	}
	
	/**
	 * Content URIs are resolved through the resolver's MIME type and then mapped back to an
	 * extension, which yields null for unknown types. Any other scheme takes the extension from
	 * the path, so a path ending in "a.tmm" gives "tmm".
	 */
	public static String getFileExtension(Context context, Uri path) {
		String ext;
		if (path.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(path));
		} else {
			ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path.getPath())).toString());
		}
		
		return ext;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// Submitting a query filters whichever fragment is visible. A text change only acts when
		// the field becomes empty, which resets the filter, so typing alone never filters until
		// the query is submitted.
		final MenuItem myActionMenuItem = menu.findItem(R.id.search);
		final SearchView searchView = (SearchView) myActionMenuItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				if (homeFragment != null && homeFragment.isVisible()) {
					homeFragment.setSearchFilter(query);
					Utils.getInstance().closeKeyboard(MainActivity.this, searchView);
					return true;
				} else if (galleryFragment != null && galleryFragment.isVisible()) {
					galleryFragment.setSearchFilter(query);
					Utils.getInstance().closeKeyboard(MainActivity.this, searchView);
					return true;
				}
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				if (newText.isEmpty()) {
					if (homeFragment != null && homeFragment.isVisible()) {
						homeFragment.setSearchFilter(newText);
						Utils.getInstance().closeKeyboard(MainActivity.this, searchView);
						
						return true;
					} else if (galleryFragment != null && galleryFragment.isVisible()) {
						galleryFragment.setSearchFilter(newText);
						Utils.getInstance().closeKeyboard(MainActivity.this, searchView);
						
						return true;
					}
				}
				return false;
			}
		});
		return true;
	}

	
	/**
	 * Shared by the startup log in onCreate and the about-us screen, which is why it is static and
	 * takes a Context.
	 */
	public static ArrayList<String> getLogList(Context context){
		return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.log_list)));
	}
	/**
	 * Creates and shows a new dialog only when none is showing, so repeated calls with true do not
	 * stack dialogs. Calls with false only dismiss a dialog that is showing.
	 */
	public void setLoading(boolean loading) {
		if (loading) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.adv_map_maker_loading));
				progressDialog.show();
			}
		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Returns true only when write access counts as granted, which is always the case from API 29
	 * on. Callers such as the create action and deleteMapFile must stop on false, because the
	 * request dialog is then already on screen. With loadFiles set to true, a granted check also
	 * reloads the map list and refreshes the current fragment.
	 */
	public boolean checkPermission(boolean loadFiles) {
		int read_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		int write_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// From API 29 the app only uses its own external files directory, which needs no storage
		// permission, so both checks are forced to granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			read_permission = PackageManager.PERMISSION_GRANTED;
			write_permission = PackageManager.PERMISSION_GRANTED;
		}
		
		SharedPreferences settings = getSharedPreferences("TiledMap", MODE_PRIVATE);
		
		//check permissions
		if (write_permission != PackageManager.PERMISSION_GRANTED) {
			final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this);
			alertDialog.setTitle(R.string.adv_map_maker_permission_request_title);
			alertDialog.setMessage(R.string.adv_map_maker_permission_request_message);
			alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
			});
			
			// The request is made on dismiss rather than on the button, so it fires both when OK
			// is pressed and when the dialog is cancelled. The result returns with
			// REQUEST_PERMISSIONS.
			alertDialog.setOnDismissListener(dialog -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.REQUEST_PERMISSIONS));
			
			
			alertDialog.setOnCancelListener(dialog -> {
			});
			alertDialog.show();
			return false;
		}
		// This is how checkPermission(true) serves as the general reload of the map list across
		// the activity.
		if (loadFiles) {
			loadFiles(read_permission, write_permission);
		}
		return true;
		
	}
	
	/**
	 * If the store is not ready, checkAds registers itself as the billing-ready callback, restarts
	 * billing and returns, so it runs again later. Once the store is ready, owning the no-ads
	 * product suppresses the banner entirely. Otherwise hasPaidAds is asked asynchronously, and
	 * the banner is created only when that flag and the "noAds" preference in "Inapp" are both
	 * false.
	 */
	private void checkAds() {
		if (!InappHandler.getInstance().isStoreReady()) {
			InappHandler.getInstance().setOnBillingReady(this::checkAds);
			InappHandler.getInstance().prepareBilling(this, new StoreConfig());
			return;
		}
		
		boolean paid = false;
		List<Purchase> purChaseList = InappHandler.getInstance().getPurchaseInappList(this, new StoreConfig());
		if (purChaseList != null) {
			for (Purchase purchase : purChaseList) {
				if (purchase.getSku().equals("com.cytevo.tiledmapmaker.noads")) {
					paid = true;
					break;
				}
			}
		}
		
		if (!paid) {
			com.cytevo.tiledmapmaker.utils.Utils.getInstance().hasPaidAds(hasPaidAds -> {
				SharedPreferences settings = getSharedPreferences("Inapp", 0);
				if (hasPaidAds || settings.getBoolean("noAds", false)) {
					findViewById(R.id.ad_view_container).setVisibility(View.GONE);
					return;
				}
				
				
				FrameLayout layout = findViewById(R.id.ad_view_container);
				
				layout.setVisibility(View.VISIBLE);
				AdView mAdView = new AdView(MainActivity.this);
				mAdView.setAdUnitId("YOUR_ADMOB_BANNER_ID");
				layout.addView(mAdView);
				
				AdsHandler.getInstance().loadAdView(MainActivity.this, cfg, mAdView);
				findViewById(R.id.ad_view_container).setVisibility(View.VISIBLE);
				
			});
		}
		// Keeps a rewarded video requested whenever none is loaded, whatever the purchase state.
		if (!AdsHandler.getInstance().isRewardedVideoAvailable()) {
			AdsHandler.getInstance().requestRewarded(MainActivity.this, cfg);
		}
		
		findViewById(R.id.ad_view_container).setVisibility(View.GONE);
	}
	
	/**
	 * Builds the ad configuration once into cfg, which checkAds, showInterstitial and AdsHandler
	 * reuse. AdColony is configured inside the initialize callback, and checkAds then decides
	 * whether the banner is shown.
	 */
	private void prepareAds() {
		cfg = new AdsConfig("YOUR_ADMOB_AD_UNIT_ID_1", "YOUR_ADMOB_AD_UNIT_ID_2");
		cfg.setAppLovin();
		cfg.setAdColony();
		cfg.setUnityads();
		cfg.setTapJoy();
		
		String[] vungleList = new String[]{"YOUR_VUNGLE_PLACEMENT_ID_1",
				"YOUR_VUNGLE_PLACEMENT_ID_2"};
		cfg.setVungle(vungleList);
		
		AdsHandler.getInstance().initialize(this, cfg, () -> AdColony.configure(this, "YOUR_ADCOLONY_APP_ID", "Tiled Map Maker", "YOUR_ADCOLONY_ZONE_ID_1", "YOUR_ADCOLONY_ZONE_ID_2"));
		checkAds();
		
	}
	
	
	/**
	 * When no interstitial is loaded, this call only requests one, so it can be shown on a later
	 * call. When one is loaded, it is shown only if the no-ads purchase, the hasPaidAds flag and
	 * the "noAds" preference are all absent. Nothing runs once the activity is finishing.
	 */
	public void showInterstitial() {
		if (isFinishing()) {
			return;
		}
		
		if (!AdsHandler.getInstance().isRewardedVideoAvailable()) {
			AdsHandler.getInstance().requestRewarded(MainActivity.this, cfg);
		}
		
		
		if (AdsHandler.getInstance().isInterstitialAvailable()) {
			boolean paid = false;
			
			List<Purchase> purChaseList = InappHandler.getInstance().getPurchaseInappList(MainActivity.this, new StoreConfig());
			if (purChaseList != null) {
				for (Purchase purchase : purChaseList) {
					if (purchase.getSku().equals("com.cytevo.tiledmapmaker.noads")) {
						paid = true;
						break;
					}
				}
			}
			
			if (!paid) {
				com.cytevo.tiledmapmaker.utils.Utils.getInstance().hasPaidAds(hasPaidAds -> {
					SharedPreferences settings = getSharedPreferences("Inapp", 0);
					if (!hasPaidAds && !settings.getBoolean("noAds", false)) {
						AdsHandler.getInstance().showInterstitial(MainActivity.this, cfg);
					}
				});
			}
		} else {
			AdsHandler.getInstance().requestInterstitial(MainActivity.this, cfg);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent;
		switch (requestCode) {
			// Forwards the create screen's result to the editor. Width and height default to 20
			// when missing. The editor result (EDIT_MAP) reloads the list.
			case Const.CREATE_MAP:
				if (resultCode == RESULT_OK && data != null) {
					
					String filename = data.getStringExtra("fName");
					String legendName = data.getStringExtra("lName");
					int mapWidth = data.getIntExtra("lWidth", 20);
					int mapHeight = data.getIntExtra("lHeight", 20);
					
					intent = new Intent(MainActivity.this, MapMakerMapEditorActivity.class);
					intent.putExtra("fName", filename);
					intent.putExtra("lName", legendName);
					intent.putExtra("lWidth", mapWidth);
					intent.putExtra("lHeight", mapHeight);
					intent.putExtra("folderName", "TiledMapMaker");
					intent.putExtra("newMap", true);
					startActivityForResult(intent, Const.EDIT_MAP);
					
				}
				break;
			// On a successful login the drawer menu is re-chosen with the same verification test
			// as in onCreate, and the list is then reloaded.
			case Const.LOGIN:
				if (resultCode == RESULT_OK && data != null) {
					if (ParseUser.getCurrentUser() != null && (ParseUser.getCurrentUser().getBoolean("emailVerified") || ParseUser.getCurrentUser().getBoolean("customEmailVerified"))) {
						navigationView.getMenu().clear();
						navigationView.inflateMenu(R.menu.activity_main_drawer_logout);
					} else {
						navigationView.getMenu().clear();
						navigationView.inflateMenu(R.menu.activity_main_drawer_login);
					}
					checkPermission(true);
				}
				break;
			
			// Returning from the editor or the text screen reloads the list whatever the result
			// code, because the file may have been saved before the user backed out.
			case Const.EDIT_MAP:
			case Const.EDIT_TEXT:
				checkPermission(true);
				
				break;
			// Reads the picked document fully into memory and imports it through checkDuplicate,
			// exactly as an incoming intent does. An unreadable URI yields empty bytes, which
			// create and checkDuplicate then handle.
			case Const.PICK_MAP:
				if (resultCode == RESULT_OK && data != null) {
					
					final Uri uri = data.getData();
					if (uri != null) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						try (InputStream in = getContentResolver().openInputStream(uri)) {
							byte[] buff = new byte[1024];
							int read;
							while (in != null && (read = in.read(buff)) != -1) {
								out.write(buff, 0, read);
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
						byte[] mapData = out.toByteArray();
						
						MapMakerMapFile map = MapMakerMapFile.create(mapData);
						checkDuplicate(map, mapData, true);
						
					}
				}
				break;
			// Reloads the list even when data is null. The gallery entry is refreshed only when
			// the detail screen returned an objectId and the gallery fragment exists.
			case Const.DETAIL_MAP:
				checkPermission(true);
				
				String objectId = data != null ? data.getStringExtra("objectId") : null;
				if (galleryFragment != null && objectId != null) {
					galleryFragment.refreshObj(objectId);
				}
				
				break;
			// The returned file and folder names identify the local map that prepareSend
			// publishes.
			case Const.PREPARE_SHARE:
				if (resultCode == RESULT_OK && data != null) {
					checkPermission(true);
					String fileName = data.getStringExtra("fName");
					String folderName = data.getStringExtra("folderName");
					prepareSend(fileName, folderName);
				}
				
				break;
		}
	}
	/**
	 * Starts the publish chain. returnValue carries "mapFile" and "folderName", and later "tmm",
	 * through every asynchronous callback. A map with no stored object id gets a new TiledMaps
	 * object. Otherwise the existing object is fetched: a query error goes to checkIfValid, and a
	 * connection error ends in the offline message.
	 */
	public void prepareSend(String fileName, String folderName) {
		// This dialog is closed only by uploadSuccess or parseFailed.
		progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.adv_map_maker_loading));
		progressDialog.show();
		MapMakerMapFile map = com.cytevo.advmapmaker.util.Utils.getInstance().loadMapFile(this, fileName, folderName);
		String parseObjectId = map.getParseObjectId();
		if (parseObjectId == null) {
			HashMap<String, Object> returnValue = new HashMap<>();
			returnValue.put("mapFile", map);
			returnValue.put("folderName", folderName);
			createNewObj(returnValue);
		} else {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("TiledMaps");
			HashMap<String, Object> returnValue = new HashMap<>();
			returnValue.put("mapFile", map);
			returnValue.put("folderName", folderName);
			
			ParseUtils.getInstance().GetQuery(this, query, parseObjectId, returnValue, new ParseUtils.OnQueryAndPinListener() {
				@Override
				public void onQueryCorrectly(Object object, HashMap<String, Object> returnValue, boolean fromLocal) {
					ParseObject pObject = (ParseObject) object;
					returnValue.put("tmm", pObject);
					updateObj(returnValue);
				}
				
				@Override
				public void onQueryError(ParseException e, HashMap<String, Object> returnValue, boolean fromLocal) {
					checkIfValid(returnValue);
				}
				@Override
				public void onQueryConnectionError(HashMap<String, Object> returnValue) {
					parseFailed(true);
				}
			});
			
		}
		
	}
	/**
	 * Runs after the query for the stored object id has failed. If no TiledMaps row has that id,
	 * the local id is treated as dangling and a new object is created. A nonzero count, a missing
	 * map or a missing id ends in the generic error.
	 */
	private void checkIfValid(HashMap<String, Object> returnValue) {
		MapMakerMapFile map = (MapMakerMapFile) returnValue.get("mapFile");
		if (map == null) {
			parseFailed(false);
		} else {
			String parseObjectId = map.getParseObjectId();
			if (parseObjectId == null) {
				parseFailed(false);
			} else {
				ParseQuery<ParseObject> query = ParseQuery.getQuery("TiledMaps");
				query.whereEqualTo("objectId", parseObjectId);
				query.countInBackground((count, e) -> {
					if (count == 0) {
						createNewObj(returnValue);
					} else {
						parseFailed(false);
					}
				});
			}
		}
	}
	/**
	 * Needs a logged-in user, because getCurrentUser() is dereferenced here without a check.
	 * Rating and download counters start at zero and the map starts public. The owner id is also
	 * set on the local map, so it is written into the file that upLoadMap saves and uploads.
	 */
	private void createNewObj(HashMap<String, Object> returnValue) {
		ParseObject tmm = new ParseObject("TiledMaps");
		MapMakerMapFile map = (MapMakerMapFile) returnValue.get("mapFile");
		tmm.put("Owner", ParseUser.getCurrentUser().getObjectId());
		
		tmm.put("Rate", 0d);
		tmm.put("Public", true);
		tmm.put("TotalRate", 0);
		tmm.put("TotalRated", 0);
		tmm.put("DownloadNumber", 0);
		returnValue.put("tmm", tmm);
		if (map != null) {
			map.setParseOwnerObjectId(ParseUser.getCurrentUser().getObjectId());
		}
		updateObj(returnValue);
	}
	/**
	 * Copies the map's current metadata onto the object before each save. Languages ends up
	 * holding only the map's single language: an existing list is cleared and refilled, and a
	 * missing one is created through addUnique. An empty description is stored as "", and an empty
	 * author becomes the localized "unknown" string. Nothing is saved when either the map or the
	 * object is missing.
	 */
	private void updateObj(HashMap<String, Object> returnValue) {
		ParseObject tmm = (ParseObject) returnValue.get("tmm");
		MapMakerMapFile map = (MapMakerMapFile) returnValue.get("mapFile");
		if (map != null && tmm != null) {
			//check eventual new info
			tmm.put("EditorVersion", map.getEditorNumVersion());
			tmm.put("EditorVersionString", map.getEditorVersion());
			tmm.put("MapVersion", map.getMapVersion());
			tmm.put("UpdateDate", Calendar.getInstance().getTime());
			List<String> languages = tmm.getList("Languages");
			if (languages != null) {
				languages.clear();
				languages.add(map.getLanguage());
				tmm.put("Languages", languages);
			} else {
				tmm.addUnique("Languages", map.getLanguage());
			}
			tmm.put("Language", map.getLanguage());
			
			tmm.put("Title", map.getName());
			if (map.getShortDesc() != null && !map.getShortDesc().isEmpty()) {
				tmm.put("Desc", map.getShortDesc());
			} else {
				tmm.put("Desc", "");
			}
			
			
			if (map.getAuthor() != null && !map.getAuthor().isEmpty()) {
				tmm.put("Author", map.getAuthor());
			} else {
				tmm.put("Author", getResources().getString(R.string.adv_map_maker_map_unknown));
			}
			
			// Only after this first save does the object have an id, which upLoadMap needs to link
			// the local file.
			ParseUtils.getInstance().Save(this, tmm, returnValue, new ParseUtils.OnPinAndSaveListener() {
				@Override
				public void onSavedCorrectly(HashMap<String, Object> returnValue, boolean fromLocal) {
					upLoadMap(returnValue);
				}
				
				@Override
				public void onSavedError(ParseException e, HashMap<String, Object> returnValue, boolean fromLocal) {
					parseFailed(false);
				}
				@Override
				public void onSavedConnectionError(HashMap<String, Object> returnValue) {
					parseFailed(true);
				}
			}, true);
			
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Stores the object id on the local map and rewrites the local file first, so the local copy
	 * keeps its link to the server object even if the upload then fails. The upload bytes are then
	 * saved as a ParseFile named after the file, set as the "Map" field, and the object is saved
	 * again. On every failure path shown, deleteEventually is called on the object held in "tmm",
	 * whether createNewObj made it or prepareSend's query returned it.
	 */
	private void upLoadMap(HashMap<String, Object> returnValue) {
		ParseObject tmm = (ParseObject) returnValue.get("tmm");
		MapMakerMapFile map = (MapMakerMapFile) returnValue.get("mapFile");
		String folderName = (String) returnValue.get("folderName");
		
		if (map != null && tmm != null) {
			
			map.setParseObjectId(tmm.getObjectId());
			com.cytevo.advmapmaker.util.Utils.getInstance().saveMapFile(this, map.getFileName(), map.prepareSaveFileData(), folderName);
			
			
			ParseFileUtils.getInstance().saveFileData(this, map.prepareSaveFileUploadData(), returnValue, map.getFileName() + ".tmm", new ParseFileUtils.OnSaveFileDataListener() {
				@Override
				public void onSavedCorrectly(ParseFile parseFile, HashMap<String, Object> map) {
					ParseObject tmm = (ParseObject) returnValue.get("tmm");
					//set file
					if (tmm != null) {
						tmm.put("Map", parseFile);
						// If "Map" is still absent after the put, the object is deleted and the
						// generic error is shown instead of saving.
						if (!tmm.has("Map")) {
							tmm.deleteEventually();
							parseFailed(false);
							
						} else {
							ParseUtils.getInstance().Save(MainActivity.this, tmm, map, new ParseUtils.OnPinAndSaveListener() {
								@Override
								public void onSavedCorrectly(HashMap<String, Object> returnValue, boolean fromLocal) {
									uploadSuccess();
								}
								
								@Override
								public void onSavedError(ParseException e, HashMap<String, Object> returnValue, boolean fromLocal) {
									ParseObject tmm = (ParseObject) returnValue.get("tmm");
									if (tmm != null) {
										tmm.deleteEventually();
									}
									parseFailed(false);
								}
								@Override
								public void onSavedConnectionError(HashMap<String, Object> returnValue) {
									ParseObject tmm = (ParseObject) returnValue.get("tmm");
									if (tmm != null) {
										tmm.deleteEventually();
									}
									parseFailed(true);
								}
							}, true);
						}
					}
				}
				
				@Override
				public void onSavedError(Exception e, HashMap<String, Object> map) {
					ParseObject tmm = (ParseObject) returnValue.get("tmm");
					if (tmm != null) {
						tmm.deleteEventually();
					}
					parseFailed(false);
				}
				
				@Override
				public void onSavedErrorOffline(HashMap<String, Object> map) {
					ParseObject tmm = (ParseObject) returnValue.get("tmm");
					if (tmm != null) {
						tmm.deleteEventually();
					}
					parseFailed(true);
				}
				
				@Override
				public void onSavedErrorUnknown(HashMap<String, Object> returnValue) {
					ParseObject tmm = (ParseObject) returnValue.get("tmm");
					if (tmm != null) {
						tmm.deleteEventually();
					}
					parseFailed(false);
					
				}
				
			});
		} else {
			if (tmm != null) {
				tmm.deleteEventually();
			}
			parseFailed(false);
		}
	}
	/**
	 * Closes the dialog and reloads the list, so the fragments see the map with its new object id.
	 */
	private void uploadSuccess() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		checkPermission(true);
	}
	/**
	 * The offline flag only selects which message is shown. The dialog is always closed first, so
	 * the loading indicator never stays up behind the warning.
	 */
	public void parseFailed(boolean offline) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(R.string.framework_warning);
		if (offline) {
			builder.setMessage(R.string.framework_offline_error_msg);
		} else {
			builder.setMessage(R.string.framework_unknown_error);
		}
		builder.setPositiveButton(R.string.ok, (dialog, which) -> {
			//do nothing
		});
		builder.show();
	}
	/**
	 * Stores imported bytes under Maps without overwriting silently. A null map means the bytes
	 * did not parse: nothing is stored and the error is shown. Only the first collision asks the user. After "no", the
	 * name is changed and the check repeats with first=false, so later collisions are renamed
	 * without asking until a free name is found.
	 */
	private void checkDuplicate(MapMakerMapFile map, byte[] data, boolean first) {
		if (map != null) {
			// The same Maps folder that loadFiles lists and that saveMapFile writes with the
			// "TiledMapMaker" folder name.
			final File direct = new File(new File(getExternalFilesDir(null), "TiledMapMaker"), "Maps");
			File file = new File(direct, map.getFileName() + ".tmm");
			// A file name that resolves outside Maps is dropped silently, with no dialog and no
			// reload.
			if (!isInsideFolder(direct, file)) {
				return;
			}
			// A free name is saved at once, and a successful save triggers a reload.
			if (!file.exists()) {
				if (com.cytevo.advmapmaker.util.Utils.getInstance().saveMapFile(this, map.getFileName(), data, "TiledMapMaker")) {
					checkPermission(true);
				}
				
			} else if (first) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
				builder.setTitle(R.string.file_exist_title);
				builder.setMessage(R.string.file_exist_msg);
				// "Yes" overwrites the existing file with the imported bytes unchanged.
				builder.setPositiveButton(R.string.yes, (dialog, which) -> {
					if (com.cytevo.advmapmaker.util.Utils.getInstance().saveMapFile(MainActivity.this, map.getFileName(), data, "TiledMapMaker")) {
						checkPermission(true);
					}
				});
				builder.setNegativeButton(R.string.no, (dialog, which) -> {
					// After renaming, the bytes are rebuilt from the map with prepareSaveFileData
					// instead of reusing the imported data.
					map.changeFileName();
					checkDuplicate(map, map.prepareSaveFileData(), false);
				});
				builder.show();
			} else {
				map.changeFileName();
				checkDuplicate(map, map.prepareSaveFileData(), false);
			}
		} else {
			parseFailed(false);
		}
		
	}
	/**
	 * Canonical paths resolve ".." segments and symbolic links before comparing. The separator is
	 * appended so a sibling folder sharing the prefix fails: with folder /x/Maps, /x/Maps2/a.tmm
	 * does not start with "/x/Maps/". Likewise /x/Maps/../a.tmm becomes /x/a.tmm and fails. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * FRAG_HOME is the home fragment and FRAG_GALLERY the gallery. Each attach triggers a reload
	 * so the new fragment gets the current list.
	 */
	@Override
	public void onFragmentAttached(Fragment fragment, int where) {
		
		switch (where) {
			case Const.FRAG_HOME:
				homeFragment = (HomeFragment) fragment;
				checkPermission(true);
				break;
			case Const.FRAG_GALLERY:
				galleryFragment = (GalleryFragment) fragment;
				checkPermission(true);
				break;
		}
	}
	/**
	 * The list is cleared before anything else, so an empty folder pushes an empty list to the
	 * current fragment. If the folder cannot be created, the method returns before any fragment is
	 * updated.
	 */
	private void loadFiles(int read_permission, int write_permission) {
		list.clear();
		if (write_permission == PackageManager.PERMISSION_GRANTED) {
			final File direct = new File(new File(getExternalFilesDir(null), "TiledMapMaker"), "Maps");
			
			
			if (!direct.exists()) {
				if (!direct.mkdirs()) {
					return;
				}
			}
			final File[] files = direct.listFiles();
			if (files == null || files.length == 0) {
			} else {
				for (File f : files) {
					if (f.isFile()) {
						
						// The URI is used only to read the extension. From API 24 it is built
						// through the FileProvider so the path is written in that provider's form.
						Uri uri = Uri.fromFile(f);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							uri = FileProvider.getUriForFile(
									this,
									getPackageName() + ".fileprovider",
									f);
						}
						String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
						// getFileExtensionFromUrl returns an empty string when there is no
						// extension, so files without one are skipped here.
						if (ext.equals("tmm")) {
							// The whole file is read into a buffer sized from its length, and a
							// read error is only logged. create then decides, and files it cannot
							// parse, returning null, are left out of the list.
							int size = (int) f.length();
							byte[] bytes = new byte[size];
							try {
								BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
								buf.read(bytes, 0, bytes.length);
								buf.close();
							} catch (Throwable e) {
								e.printStackTrace();
							}
							MapMakerMapFile file = MapMakerMapFile.create(bytes);
							if (file != null) {
								list.add(file);
							}
						}
					}
				}
				
			}
			
		}
		// Only the fragment matching currentState receives the list, even if the other fragment is
		// still stored.
		if (homeFragment != null && currentState == STATE_HOME) {
			homeFragment.updateList(list);
		}
		if (galleryFragment != null && currentState == STATE_GALLERY) {
			galleryFragment.updateList(list);
		}
		if (speedDialView != null) {
			speedDialView.show();
		}
	}
	/**
	 * Returns true only when permission holds, the name resolves inside Maps, the file exists and
	 * the delete succeeds. A successful delete also reloads the list.
	 */
	public boolean deleteMapFile(String fname) {
		if (checkPermission(false)) {
			final File direct = new File(new File(new File(getExternalFilesDir(null), "TiledMapMaker"), "Maps"), fname + ".tmm");
			
			if (isInsideFolder(new File(new File(getExternalFilesDir(null), "TiledMapMaker"), "Maps"), direct) && direct.exists()) {
				if (direct.delete()) {
					checkPermission(true);
					return true;
					
				}
			}
			
			
		}
		return false;
	}
	/**
	 * Two names are checked: the map's file name under Maps and its display name under Share, and
	 * both must stay inside their folder. The local file must exist. A copy is then written
	 * through saveMapFile with the extra true argument, and the sent file is read from Share under
	 * the display name.
	 */
	public void shareMap(MapMakerMapFile map) {
		final File direct = new File(new File(new File(getExternalFilesDir(null), "TiledMapMaker"), "Maps"), map.getFileName() + ".tmm");
		if (!isInsideFolder(new File(new File(getExternalFilesDir(null), "TiledMapMaker"), "Maps"), direct)
				|| !isInsideFolder(new File(new File(getExternalFilesDir(null), "TiledMapMaker"), "Share"),
				new File(new File(new File(getExternalFilesDir(null), "TiledMapMaker"), "Share"), map.getName() + ".tmm"))) {
			return;
		}
		if (direct.exists()) {
			byte[] fileData = map.prepareSaveFileData();
			if (com.cytevo.advmapmaker.util.Utils.getInstance().saveMapFile(this, map.getName(), fileData, "TiledMapMaker", true)) {
				final File share = new File(new File(new File(getExternalFilesDir(null), "TiledMapMaker"), "Share"), map.getName() + ".tmm");
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// The share text replaces the "**VAR**" marker with the map's display name.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_map_file).replace("**VAR**", map.getName()));
				Uri uri = Uri.fromFile(share);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					uri = FileProvider.getUriForFile(
							this,
							getPackageName() + ".fileprovider",
							share);
				}
				
				
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sendIntent.setType("application/tmm");
				sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(sendIntent, null));
			}
		}
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Permission state is re-read rather than taken from grantResults, with the same API 29
	 * override as checkPermission. A refusal shows the framework's permission message, and a grant
	 * loads the files directly.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch (requestCode) {
			case Const.REQUEST_PERMISSIONS: {
				int read_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
				int write_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					read_permission = PackageManager.PERMISSION_GRANTED;
					write_permission = PackageManager.PERMISSION_GRANTED;
				}
				
				if (write_permission != PackageManager.PERMISSION_GRANTED) {
					Utils.getInstance().showRequestPermissionMessage(this, "com.cytevo.tiledmapmaker");
				} else {
					loadFiles(read_permission, write_permission);
				}
				break;
			}
		}
		
		
	}
	
	/**
	 * Back first closes an open speed dial, then returns from the gallery to home. The activity
	 * only exits when back is pressed on home.
	 */
	@Override
	public void onBackPressed() {
		if (speedDialView != null && speedDialView.isOpen()) {
			speedDialView.close();
		} else {
			if (currentState == STATE_HOME) {
				super.onBackPressed();
			} else {
				changeFrag(STATE_HOME);
			}
		}
	}
	
	/**
	 * Requests for the state already shown are ignored, so repeated drawer taps do not rebuild the
	 * fragment. Each switch creates a new fragment, and that fragment's attach triggers a reload
	 * through onFragmentAttached. The speed dial is shown only on home.
	 */
	private void changeFrag(int newState) {
		if (currentState == newState) {
			return;
		}
		currentState = newState;
		Fragment newFragment = null;
		String fragTag = null;
		switch (newState) {
			case STATE_HOME:
				if (navigationView != null) {
					navigationView.getMenu().getItem(0).setChecked(true);
				}
				speedDialView.show();
				newFragment = new HomeFragment();
				if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle(R.string.menu_my_maps);
				}
				fragTag = "FRAG_HOME";
				break;
			
			case STATE_GALLERY:
				if (navigationView != null) {
					navigationView.getMenu().getItem(1).setChecked(true);
				}
				speedDialView.hide();
				newFragment = new GalleryFragment();
				if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle(R.string.adv_map_maker_menu_online_maps);
				}
				fragTag = "FRAG_ONLINE";
				break;
		}
		if (newFragment != null) {
			
			// commitAllowingStateLoss lets the replace go through even after instance state has
			// been saved, at the cost that the change may not be restored.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_view, newFragment, fragTag).commitAllowingStateLoss();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.patreon) {
			Intent patreon = new Intent(Intent.ACTION_VIEW);
			patreon.setData(Uri.parse("https://support.example/studio"));
			startActivity(patreon);
		} else if (item.getItemId() == R.id.discord) {
			Intent discord = new Intent(Intent.ACTION_VIEW);
			discord.setData(Uri.parse("https://chat.example/invite"));
			startActivity(discord);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onFragmentReady(Fragment fragment, int where) {
	
	}
	
	@Override
	public void onFragmentCloseAction() {
	
	}
	
	/**
	 * Handles every drawer item, then closes the drawer for anything but android.R.id.home.
	 * Returning true marks the tapped item as selected.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.nav_gallery:
				changeFrag(STATE_GALLERY);
				break;
			case R.id.nav_home:
				changeFrag(STATE_HOME);
				break;
			case R.id.nav_login:
				Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
				startActivityForResult(loginIntent, Const.LOGIN);
				break;
			
			case R.id.nav_logout:
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
				builder.setTitle(R.string.menu_logout);
				builder.setMessage(R.string.logout_msg);
				// Logging out swaps the drawer back to the login menu, reloads the list and then
				// calls destroyWallet.
				builder.setPositiveButton(R.string.yes, (dialog, which) -> {
					ParseUser.logOut();
					navigationView.getMenu().clear();
					navigationView.inflateMenu(R.menu.activity_main_drawer_login);
					checkPermission(true);
					TiledMapMakerApp.destroyWallet();
				});
				builder.setNegativeButton(R.string.no, (dialog, which) -> {
					
				});
				builder.show();
				break;
			case R.id.shop:
				Intent shopIntent = new Intent(MainActivity.this, ShopActivity.class);
				startActivity(shopIntent);
				break;
			
			case R.id.patreon:
				Intent patreon = new Intent(Intent.ACTION_VIEW);
				patreon.setData(Uri.parse("https://support.example/studio"));
				startActivity(patreon);
				break;
			case R.id.discord:
				Intent discord = new Intent(Intent.ACTION_VIEW);
				discord.setData(Uri.parse("https://chat.example/invite"));
				startActivity(discord);
				break;
			case R.id.nav_link_patreon:
				// Needs a logged-in user, because the user's object id is sent as the state
				// parameter of the authorization link. Without a user the item does nothing, and
				// returning early also leaves the drawer open.
				if (ParseUser.getCurrentUser() == null) {
					return true;
				}
				Intent linkPatreon = new Intent(Intent.ACTION_VIEW);
				linkPatreon.setData(Uri.parse("https://www.patreon.com/oauth2/authorize?response_type=code&scope=identity+identity%5Bemail%5D&client_id=YOUR_PATREON_CLIENT_ID&redirect_uri=https%3A%2F%2Fwww.studio.example%2FcheckUser.html&state=" + ParseUser.getCurrentUser().getObjectId()));
				startActivity(linkPatreon);
				break;
			
			case R.id.nav_about_us:
				// The display name joins the app name and the version label, then replaces
				// "**VAR**" with the version text given here.
				String name = getResources().getString(R.string.app_name).concat(" ").concat(getResources().getString(R.string.framework_version)).replace("**VAR**", "1.1.6");
				AboutUsConfig cfg = new AboutUsConfig(name, memberList, getLogList(this));
				
				Intent aboutUsIntent = new Intent(MainActivity.this, AboutUsActivity.class);
				aboutUsIntent.putExtra("cfg", cfg);
				startActivity(aboutUsIntent);
				break;
			
			case R.id.nav_share:
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text));
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
				break;
			
		}
		
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (item.getItemId() != android.R.id.home) {
			drawer.closeDrawer(GravityCompat.START);
		}
		return true;
	}
}
