/*
 * Hosts every screen of the app in one container and switches between them. onResume checks for an
 * installed external video player and, unless the shared VivatTV object already reports access
 * level 1, shows a blank screen while a background thread checks the network and sets up the API,
 * then swaps in the main or the error screen on the UI thread. Fragments call back through their
 * listener interfaces into selectFragment, sendLog and getvivat, so the static vivat object is the
 * state they all share. onBackPressed finds fragments by the same tags selectFragment gives them,
 * and onActivityResult hands results for codes 1001 to 1003 to the fragment under the matching
 * tag.
 */
package com.nordedor.vivattv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

/**
 * Implements each fragment's listener, so any screen can ask this activity to switch screens, log
 * an action or reach the shared object.
 */
public class MainActivity extends FragmentActivity implements
		MainFragment.OnSelectedFragmentListener,
		TvFragment.OnSelectedFragmentListener,
		AccountFragment.OnSelectedFragmentListener,
		ErrorFragment.OnSelectedFragmentListener,
		ChangePlanFragment.OnSelectedFragmentListener,
		TerminalsFragment.OnSelectedFragmentListener,
		RadioFragment.OnSelectedFragmentListener,
		CameraFragment.OnSelectedFragmentListener,
		AboutFragment.OnSelectedFragmentListener,
		PhonesFragment.OnSelectedFragmentListener, 
		CinemaFragment.OnSelectedFragmentListener{
	
	/**
	 * Static, so the background thread started in onResume and every fragment reach the same
	 * object. Access level 1 means the API was set up; only then does selectFragment open the TV,
	 * film, radio and camera screens.
	 */
	public static VivatTV vivat;
	/**
	 * These ids share selectFragment's switch with 0 and the R.id button values, so they must
	 * differ from all of them; a duplicate case label would not compile.
	 */
	public static final int ERROR_FRAGMENT = 12345;
	public static final int MAIN_FRAGMENT = 12346;
	public static final int PHONE_FRAGMENT = 12347;
	
	/**
	 * Set by onResume to "ad", "pro" or null, depending on which edition of the player is
	 * installed.
	 */
	static String mxplayer_installed_version = null;
	/**
	 * Package and activity name of the found player; onResume fills them only when an edition is
	 * found.
	 */
	public static String mxplayer_package;
	public static String mxplayer_classname;
		
	SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView; requesting one after content is
		// added throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.activity_main);
		
		if(getActionBar() != null)
			getActionBar().hide();
		
		// A new shared object is made on every create and replaces any object left by an earlier
		// instance of this activity.
		vivat = new VivatTV(this);
	}

	@Override
	protected void onDestroy() {
		if(vivat != null){
			// Logs action "-5" first, then stops the logger that the start's thread set up after a
			// successful API start.
			vivat.sendLog("-5", null);
			vivat.interruptLogger();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Package and launch activity of the free and the paid edition of the player.
	 */
	final String MX_PLAYER_AD_PACKAGE = "com.mxtech.videoplayer.ad";
	final String MX_PLAYER_AD_PACKAGE_CLASSNAME = "com.mxtech.videoplayer.ad.ActivityScreen";
	final String MX_PLAYER_PACKAGE = "com.mxtech.videoplayer.pro";
	final String MX_PLAYER_PACKAGE_CLASSNAME = "com.mxtech.videoplayer.ActivityScreen"; 

	@Override
	protected void onResume() {
		super.onResume();

		mxplayer_installed_version = null;
		// The free edition is checked first, and the paid one only if that lookup throws, so with
		// both installed the result is "ad".
		try {
			if (getPackageManager().getApplicationInfo(MX_PLAYER_AD_PACKAGE,
					PackageManager.GET_META_DATA) != null)
				mxplayer_installed_version = "ad";
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			try {
				if (getPackageManager().getApplicationInfo(MX_PLAYER_PACKAGE,
						PackageManager.GET_META_DATA) != null)
					mxplayer_installed_version = "pro";
			} catch (final PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
		}

		// The version is found anew on every resume, so a player removed meanwhile is asked for
		// again. If none is found, mxplayer_package and mxplayer_classname keep their previous
		// values.
		if (mxplayer_installed_version == null) {
			// A dialog that cannot be cancelled: the negative button only closes it, the other two
			// open the store page of one edition with request code 1000, which onActivityResult
			// uses to repeat this check.
			new AlertDialog.Builder(this)
					.setTitle("Error")
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(
							getResources().getString(
									R.string.install_mxplayer_message))
					.setNegativeButton(
							getResources()
									.getString(R.string.install_mxplayer_no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									dialog.cancel();
								}
							})
					.setPositiveButton(
							getResources().getString(
									R.string.install_mxplayer_yes_free),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									final Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri
											.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad"));
									startActivityForResult(intent, 1000);
								}
							})
					.setNeutralButton(
							getResources().getString(
									R.string.install_mxplayer_yes_full),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									final Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri
											.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.pro"));
									startActivityForResult(intent, 1000);
								}
							}).show();
		} else if (mxplayer_installed_version.equals("ad")) {
			mxplayer_package = MX_PLAYER_AD_PACKAGE;
			mxplayer_classname = MX_PLAYER_AD_PACKAGE_CLASSNAME;
		} else if (mxplayer_installed_version.equals("pro")) {
			mxplayer_package = MX_PLAYER_PACKAGE;
			mxplayer_classname = MX_PLAYER_PACKAGE_CLASSNAME;
		}

		// Once the access level is 1 the start's check is skipped, so coming back to the activity
		// keeps the current screen. After a failure the level is -3, so the next resume tries
		// again.
		if(vivat.getAccess_level() != 1){
			selectFragment(0);
			Thread thread = new Thread(new Runnable() {
				public void run() {
					if(vivat == null)
						vivat = new VivatTV(MainActivity.this);
					// Only a level of 0 leads on to initApi; the level is read again afterwards, 1
					// counts as success and any other value leads to the error screen.
					vivat.setAccess_level(check_network_status());
					if(vivat.getAccess_level() == 0){
						vivat.initApi(true);
						if(vivat.getAccess_level() == 1){
							vivat.sendLog("0", null);
							vivat.setCurrent_action_id("2");
							vivat.initLogger(MainActivity.this);
							// If the TV screen is already showing, the main screen is not put over
							// it.
							if(getFragmentManager().findFragmentByTag("tvFragment") == null){
								// Fragment changes have to run on the UI thread, so each result of
								// the check is posted there.
								runOnUiThread(new Runnable() {
									public void run() {
										selectFragment(MAIN_FRAGMENT);
									}
								});
							}
						}
						else{runOnUiThread(new Runnable() {
								public void run() {
									selectFragment(ERROR_FRAGMENT);
								}
							});
						}
					}
					else{
						runOnUiThread(new Runnable() {
							public void run() {
								selectFragment(ERROR_FRAGMENT);
							}
						});
					}
				}
			});
			thread.start();
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// Code 1000 comes from the store dialog; a successful return repeats the player check by
		// calling onResume directly.
		if(requestCode == 1000 && resultCode == RESULT_OK)
			onResume(); // if was returning from MX Player market installation
		// Codes 1001 and 1003 are logged as action "2", then handed to the TV or the camera
		// screen; 1002 goes to the radio screen, which is tagged "bonusFragment". If no fragment
		// has the tag, the result is dropped.
		if(requestCode == 1001){
			sendLog("2", null);
			TvFragment tvFragment = (TvFragment) getFragmentManager().findFragmentByTag("tvFragment"); 
			if(tvFragment != null)
				tvFragment.onActivityResult(requestCode, resultCode, data);
		}
		if(requestCode == 1002){
			RadioFragment radioFragment = (RadioFragment) getFragmentManager().findFragmentByTag("bonusFragment"); 
			if(radioFragment != null)
				radioFragment.onActivityResult(requestCode, resultCode, data);
		}
		if(requestCode == 1003){
			sendLog("2", null);
			CameraFragment cameraFragment = (CameraFragment) getFragmentManager().findFragmentByTag("cameraFragment"); 
			if(cameraFragment != null)
				cameraFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void selectFragment(int pressedButtonId) {
		
		// Any leftover blank fragment is removed first, so it does not stay behind the new screen.
		// This, the main and the error screen may come from the start's check after the activity
		// was stopped, so they are committed even after its state was saved.
		BlankFragment blankFragment = (BlankFragment) getFragmentManager().findFragmentByTag("blankFragment");
		if(blankFragment != null)
			getFragmentManager().beginTransaction().remove(blankFragment).commitAllowingStateLoss();
		
		// Screens opened from a button or menu item go onto the back stack; the main and error
		// screens do not.
		switch (pressedButtonId) {
		case 0:
			getFragmentManager().beginTransaction().replace(
					R.id.container, new BlankFragment(), "blankFragment").addToBackStack(null).commit();
			break;
		case MAIN_FRAGMENT:
			MainFragment mainFragment = new MainFragment();
			getFragmentManager().beginTransaction().replace(R.id.container, mainFragment, "mainFragment").commitAllowingStateLoss();
			break;
		case ERROR_FRAGMENT:
			ErrorFragment errorFragment = new ErrorFragment();
			getFragmentManager().beginTransaction().replace(R.id.container, errorFragment,	"errorFragment").commitAllowingStateLoss();
			break;
		case PHONE_FRAGMENT:
			getFragmentManager().beginTransaction().replace(R.id.container,
					new PhonesFragment(), "phonesFragment").addToBackStack(null).commit();
			break;
		// TV, film, radio and camera open only at access level 1; at any other level the press
		// does nothing.
		case R.id.imageButtonTV:
			if (vivat.getAccess_level() == 1) {
				TvFragment tvFragment = new TvFragment();
				getFragmentManager().beginTransaction().replace(R.id.container, tvFragment, "tvFragment").addToBackStack(null).commit();
			}
			break;
		case R.id.imageButtonFilm:
			if (vivat.getAccess_level() == 1) {
				Intent intent = new Intent(this, FilmActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.imageButtonRadio:
			if (vivat.getAccess_level() == 1) {
				// The radio screen is reused when one is still present under its tag, instead of a
				// new one being made.
				RadioFragment radioFragment = (RadioFragment) getFragmentManager().findFragmentByTag("bonusFragment");
				if(radioFragment == null)
					radioFragment = new RadioFragment();
				getFragmentManager().beginTransaction().replace(R.id.container, radioFragment, "bonusFragment").addToBackStack(null).commit();
			}
			break;
		case R.id.imageButtonWebCam:
			if (vivat.getAccess_level() == 1) {
				CameraFragment cameraFragment = new CameraFragment();
				getFragmentManager().beginTransaction().replace(R.id.container, cameraFragment, "cameraFragment").addToBackStack(null).commit();
			}
			break;
		case R.id.context_menu_account:
			AccountFragment accountFragment = new AccountFragment();
			getFragmentManager().beginTransaction().replace(R.id.container, accountFragment, "accountFragment").addToBackStack(null).commit();
			break;

		case R.id.context_menu_change_plan:
			getFragmentManager().beginTransaction().replace(R.id.container, new ChangePlanFragment(), "planFragment").addToBackStack(null).commit();
			break;

		case R.id.context_menu_payments_terminals:
			getFragmentManager().beginTransaction().replace(R.id.container, new TerminalsFragment(), "terminalsFragment").addToBackStack(null).commit();
			break;
			
		// The payment options open a web page in another app instead of a screen of this one.
		case R.id.context_menu_payments_internet_liqpay:
			Intent intentliqpay = new Intent(Intent.ACTION_VIEW, Uri.parse("http://payments.provider.example/"));
			startActivity(intentliqpay);
			break;
			
		case R.id.context_menu_payments_internet_privat24:
			Intent intentprivat24 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://24money.com.ua/television/Vivat-tv"));
			startActivity(intentprivat24);
			break;
			
		case R.id.context_menu_payments_internet_webmoney:
			Intent intentwebmoney = new Intent(Intent.ACTION_VIEW, Uri.parse("https://24money.com.ua/television/Vivat-tv"));
			startActivity(intentwebmoney);
			break;
			
		case R.id.context_menu_payments_internet_easypay:
			Intent intenteasypay = new Intent(Intent.ACTION_VIEW, Uri.parse("https://easypay.ua/internet-tv/vivat-tv"));
			startActivity(intenteasypay);
			break;
			
		case R.id.context_menu_preferences:
			getFragmentManager().beginTransaction().replace(R.id.container, new PrefFragment(), "prefFragment").addToBackStack(null).commit();
			break;

		case R.id.context_menu_about:
			getFragmentManager().beginTransaction().replace(R.id.container, new AboutFragment(), "aboutFragment").addToBackStack(null).commit();
			break;
			
		// Finishing leads to onDestroy, which logs "-5" and stops the logger.
		case R.id.context_menu_exit:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	public VivatTV getvivat() {
		return vivat;
	}
	
	@Override
	public void onBackPressed() {
		// Screens are checked by tag in a fixed order, and only the first one found is handled.
		// The TV and radio screens decide for themselves: the back stack is popped only when their
		// onBackPressed returns true.
		TvFragment tvFragment = (TvFragment) getFragmentManager().findFragmentByTag("tvFragment"); 
		if(tvFragment != null){
			if (tvFragment.onBackPressed()){
				getFragmentManager().popBackStack();
			}
			return;
		}
		
		AccountFragment accountFragment = (AccountFragment) getFragmentManager().findFragmentByTag("accountFragment"); 
		if(accountFragment != null){
			getFragmentManager().popBackStack();
			return;
		}
		
		PrefFragment prefFragment = (PrefFragment) getFragmentManager().findFragmentByTag("prefFragment"); 
		if(prefFragment != null){
			getFragmentManager().popBackStack();
			return;
		}
		
		ChangePlanFragment changePlanFragment = (ChangePlanFragment) getFragmentManager().findFragmentByTag("planFragment"); 
		if(changePlanFragment != null){
			getFragmentManager().popBackStack();
			return;
		}
		
		TerminalsFragment terminalsFragment = (TerminalsFragment) getFragmentManager().findFragmentByTag("terminalsFragment"); 
		if(terminalsFragment != null){
			getFragmentManager().popBackStack();
			return;
		}
		
		RadioFragment radioFragment = (RadioFragment) getFragmentManager().findFragmentByTag("bonusFragment"); 
		if(radioFragment != null){
			if (radioFragment.onBackPressed()){
				getFragmentManager().popBackStack();
			}
			return;
		}
		
		CinemaFragment cinemaFragment = (CinemaFragment) getFragmentManager().findFragmentByTag("cinemaFragment"); 
		if(cinemaFragment != null){
			getFragmentManager().popBackStack();
			return;
		}
		CameraFragment cameraFragment = (CameraFragment) getFragmentManager().findFragmentByTag("cameraFragment"); 
		if(cameraFragment != null){
			getFragmentManager().popBackStack();
			return;
		}
		// Back on the error screen closes the activity instead of returning to the blank screen.
		ErrorFragment errorFragment = (ErrorFragment) getFragmentManager().findFragmentByTag("errorFragment"); 
		if(errorFragment != null){
			finish();
			return;
		}
		
		AboutFragment aboutFragment = (AboutFragment) getFragmentManager().findFragmentByTag("aboutFragment"); 
		if(aboutFragment != null){
			// The about screen is popped when its onBackPressed returns false, the opposite of the
			// TV and radio screens.
			if (!aboutFragment.onBackPressed()){
				getFragmentManager().popBackStack();
			}
			return;			
		}

		// When none of the tags is found, the default handling pops the back stack or finishes the
		// activity.
		super.onBackPressed();
	}
	
	@Override
	public void sendLog(String action_id, String content_id){
		// Relies on vivat having been created in onCreate.
		vivat.sendLog(action_id, content_id);
	}
	
	// 0 when the API answers, -3 otherwise
	private int check_network_status(){
		// For example, when checkState returns true the result is 0, which lets the start's thread
		// go on to initApi.
		int ACCESS_LEVEL = -3;
		if(vivat.checkState())
			ACCESS_LEVEL = 0;
		return ACCESS_LEVEL;
	}	
}
