/*
 * Lists the device's non-system installed apps and lets the user share a store link to one of them
 * by QR code, SMS, email, tweet, clipboard or a generic share. onCreate fetches the installed
 * apps, shows a blocking progress dialog and starts a thread that runs run(). That thread builds
 * entries into the shared apps list through the adapter, sorts the list by name, then posts
 * message 0 so the UI thread attaches the adapter and dismisses the dialog. A tap uses the saved
 * referral preference and a long tap offers a one-time choice. Both store the chosen entry in
 * field a before calling referApplication, which reads it.
 */
package com.alrofen.android.appreferrerte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * This is the main class called when the app launches.
 */

public class AppReferrerTE extends Activity implements Runnable {
	/**
	 * Backing list of the adapter: adapter.add appends here, so a row's list position is its index
	 * in this list.
	 */
	List<application> apps = null;
	List<ApplicationInfo> instApps = null;
	ApplicationAdapter adapter = null;
	PackageManager packageManager = null;
	ProgressDialog pd = null;
	/**
	 * Last link built by referApplication; only the QR, SMS, email, other and tweet branches set
	 * it.
	 */
	String url = null;
	/**
	 * The entry chosen by the last tap or long tap; referApplication dereferences it, so it must
	 * be set before that call.
	 */
	application a = null; 
	ListView list = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The list must exist before the adapter is built, because the adapter wraps this same
		// list.
		apps = new ArrayList<application>();
		adapter = new ApplicationAdapter();
		instApps = new ArrayList<ApplicationInfo>(); 

		this.list = (ListView) findViewById(R.id.applications);
		packageManager = this.getPackageManager();
		// Both listener fields are initialised when the activity object is constructed, so they
		// are non-null here.
		list.setOnItemClickListener(selectApp);
		list.setOnItemLongClickListener(exceptionApp);

		// Flag 0 returns every installed app, system ones included; loadApps filters those out.
		instApps = packageManager.getInstalledApplications(0);

		// The dialog is indeterminate and not cancelable, so it stays until the handler gets
		// message 0.
		pd = ProgressDialog.show(this, getString(R.string.loading), 
				getString(R.string.loading_text)+"\n\n"+getString(R.string.takes_time), true, false);

		// The activity itself is the Runnable, so the thread runs run() below.
		Thread thread = new Thread(this);
		thread.start();
	}

	public void run() {
		loadApps();
		// Sent only after loadApps has added and sorted every entry, which tells the UI thread
		// loading is done.
		handler.sendEmptyMessage(0);
	}

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 1 is sent once per loaded app, message 0 once at the end; any other value is
			// ignored.
			if (msg.what == 1) {
				adapter.notifyDataSetChanged();
			}
			else if (msg.what == 0) {
				// The list gets its adapter only here, so rows first appear already sorted.
				list.setAdapter(adapter);
				pd.dismiss();
				// Cleared so the dismissed dialog is not referenced again.
				pd = null;
			}			
		}
	};

	// Load all the required information for each installed application (not system)
	public void loadApps() {		
		for (ApplicationInfo a: instApps) {
			// Skips null entries and any app whose flags have the FLAG_SYSTEM bit set; for example
			// flags with that bit set give a non-zero AND and the app is skipped.
			if ((a != null) && ((a.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
				application f = new application();
				f.setName(packageManager.getApplicationLabel(a).toString());
				// The package name is stored as the class name, and referral links use it as the
				// package id.
				f.setClassName(a.packageName); 
				f.setIcon(packageManager.getApplicationIcon(a));
				handler.sendEmptyMessage(1);
				adapter.add(f);
			}
		}
		// Sorts the adapter's backing list in place, ignoring case, so "camera" comes before
		// "Zoo".
		Collections.sort(apps, new Comparator<application>() {      
			public int compare(application s1, application s2) {  
				return s1.getName().compareToIgnoreCase(s2.getName());  
			}  
		});			
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = new MenuInflater(getApplication());
		menuInflater.inflate(R.menu.options, menu);
		return (super.onCreateOptionsMenu(menu));
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The About branch has no return of its own and falls through to the super call at the
		// end.
		if (item.getItemId()==R.id.about) { //About
			AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);
			aboutDialog.setTitle(getString(R.string.about)+" "+getString(R.string.app_name));
			aboutDialog.setMessage(getString(R.string.about_message)+"\n\n"+getString(R.string.author)+"\n"
					+getString(R.string.author_url)+"\n\n"+
					getString(R.string.icon_creator)+"\n"+getString(R.string.icon_creator_url));
			aboutDialog.show();
		} else if (item.getItemId()==R.id.settings) { //Settings
			// Opens the preferences screen, where the referralType value read on a plain tap is
			// kept.
			startActivity(new Intent(AppReferrerTE.this, editPreferences.class));
			return true;		
		} else if (item.getItemId()==R.id.emailAll) { //Email All
			Intent i = new Intent(Intent.ACTION_SEND);	
			String eMsg = getString(R.string.all_app_intro)+"\n\n";
			// Builds one name and search link per loaded app in sorted order; with no apps the
			// body holds only the intro text.
			for (application a: apps) {
				eMsg += a.getName()+"\n"+"http://market.android.com/search?q=pname:"+a.getClassName()+"\n\n";
			}

			i.putExtra(Intent.EXTRA_SUBJECT, (getString(R.string.all_app)));
			i.putExtra(Intent.EXTRA_TEXT, eMsg);
			i.setType("message/rfc822");
			startActivity(Intent.createChooser(i, (getString(R.string.send_email))));
		}
		// Reached by About, Email All and any unmatched item.
		return (super.onOptionsItemSelected(item));
	}

	// When the user long clicks on an item, ask them how to refer the app.
	private AdapterView.OnItemLongClickListener exceptionApp = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
			AlertDialog.Builder selectDialog = new AlertDialog.Builder(AppReferrerTE.this); 
			// The order of these labels must match the switch indices 0 to 6 below; reorder both
			// together.
			String[] refTypes =  {getString(R.string.qrcode), getString(R.string.sms), getString(R.string.email), getString(R.string.twitter), getString(R.string.url), getString(R.string.murl), getString(R.string.other)};		  
			// The position indexes straight into apps, because the adapter shows that list.
			a = apps.get(position);

			selectDialog.setTitle(getString(R.string.one_time));
			selectDialog.setItems(refTypes, new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
					switch (which) {  
					case 0: //QRCode
						// These literals must match exactly the strings referApplication compares
						// against.
						referApplication("QRCode");
						break;
					case 1: //SMS
						referApplication("SMS");
						break;					
					case 2: //Email
						referApplication("E-Mail");
						break;
					case 3: //Twitter
						referApplication("Twitter");
						break;
					case 4: //Image URL
						referApplication("Image URL");
						break;
					case 5: //Market URL
						referApplication("Market URL");
						break;
					case 6: //Other
						referApplication("Other");
						break;	  
					}
				}
			});
			selectDialog.show();
			return true;
		}
	};

	// Upon a simple click, check the preferences and switch
	// to the preferred referral method.
	private AdapterView.OnItemClickListener selectApp = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppReferrerTE.this);
			a = apps.get(position);
			// Falls back to "QRCode" when no preference is saved; a stored value that matches none
			// of the seven literals makes referApplication do nothing.
			String sType = prefs.getString("referralType", "QRCode");			
			referApplication(sType);
		}
	};

	class ApplicationAdapter extends ArrayAdapter<application> {
		ApplicationAdapter() {
			// The built-in layout given here is not used for rows, because getView inflates
			// R.layout.row itself.
			super(AppReferrerTE.this, android.R.layout.simple_list_item_1, apps);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ApplicationWrapper wrapper = null;

			// A new row is inflated only when none is recycled; its wrapper is kept in the tag so
			// reused rows skip the lookup.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.row, null);
				wrapper = new ApplicationWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (ApplicationWrapper) row.getTag();
			}

			// Reads from apps directly, which works because it is the adapter's own backing list.
			wrapper.populateFrom(apps.get(position));
			return(row);
		}
	}

	// The wrapper level makes it easier to populate the rows 
	// with the values that where placed in the application class when
	// constructing the arrayipersitance. 
	class ApplicationWrapper {
		/**
		 * Each view is looked up in the row once, on first use, then cached in these fields.
		 */
		private TextView name=null;
		private TextView className=null;
		private ImageView icon=null;
		private View row=null;

		ApplicationWrapper(View row) {
			this.row=row;
		}

		void populateFrom(application a) {
			getName().setText(a.getName());
			getClassName().setText(a.getClassName());
			// Uses the bundled default icon when the entry has no icon drawable.
			if (a.getIcon() == null)
				getIcon().setImageResource(R.drawable.aicon);
			else 
				getIcon().setImageDrawable(a.getIcon());
		}

		TextView getName() {
			if (name == null) {
				name = (TextView) row.findViewById(R.id.name);
			}

			return(name);
		}

		TextView getClassName() {
			if (className == null) {
				className = (TextView) row.findViewById(R.id.classname);
			}

			return(className);
		}

		ImageView getIcon() {
			if (icon == null) {
				icon = (ImageView) row.findViewById(R.id.icon);
			}

			return(icon);
		}
	}

	// This method is called when an item is clicked or long-clicked.
	// The refType passed is typically based on the users prefrence or
	// the selected option from the long click.
	private void referApplication(String refType) {
		// The comparisons are exact and case-sensitive against the literals passed by the
		// listeners and the saved preference.
		if (refType.equals("QRCode")) { // Start Google Zing App (QR Reader)
			// The market-scheme search link is the text encoded into the QR code.
			url = "market://search?q=pname:"+a.getClassName();
			Intent intent = new Intent();
			intent.setAction("com.google.zxing.client.android.ENCODE");
			intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
			intent.putExtra("ENCODE_DATA", url);  
			try {
				startActivity(intent);    
			} catch (ActivityNotFoundException activityException) {
				// When no installed activity handles the encode action, the user is offered the
				// scanner's store page instead.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.bcs_missing)+"\n\n"+"Would you like to install Barcode Scanner now?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent installBCS = new Intent(Intent.ACTION_VIEW);
						installBCS.setData(Uri.parse("https://market.android.com/details?id=com.google.zxing.client.android"));
						startActivity(installBCS);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (refType.equals("SMS")) { // Start SMS App
			url = "https://market.android.com/details?id="+a.getClassName();
			Intent intent = new Intent(Intent.ACTION_VIEW); 
			intent.putExtra("sms_body", getString(R.string.check_out)+" "+a.getName()+" "+getString(R.string.at)+" "+url); 
			// Besides the SMS body, the link is also attached as a stream URI.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url)); 
			intent.setType("vnd.android-dir/mms-sms");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException activityException) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Unable to find any app which can send an SMS message!")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (refType.equals("E-Mail")) { // Start Email App
			url = "https://market.android.com/details?id="+a.getClassName();
			Intent i = new Intent(Intent.ACTION_SEND);			
			i.putExtra(Intent.EXTRA_SUBJECT, (getString(R.string.check_out)+" "+getString(R.string.this_app)+" "+a.getName()));
			i.putExtra(Intent.EXTRA_TEXT, url);
			i.setType("message/rfc822");
			startActivity(Intent.createChooser(i, (getString(R.string.send_email))));
		} else if (refType.equals("Image URL")) { // Copy the URL of the QR Code to the clipboard
			// The image and market branches copy the URLs precomputed by setClassName and leave
			// the url field unchanged.
			ClipboardManager cb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
			// This is the chart-service QR image URL, not the market link.
			cb.setText(a.getImageURL()); 
			Toast.makeText(this, (getString(R.string.url)+" "+getString(R.string.for_txt)+" "+a.getName()+" "+getString(R.string.on_clipboard)), Toast.LENGTH_LONG).show();
		} else if (refType.equals("Market URL")) { // Copy the URL of the Market to the clipboard
			ClipboardManager cb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
			cb.setText(a.getMarketURL()); 
			Toast.makeText(this, (getString(R.string.murl)+" "+getString(R.string.for_txt)+" "+a.getName()+" "+getString(R.string.on_clipboard)), Toast.LENGTH_LONG).show();
		} else if (refType.equals("Other")) { // Start Other Apps
			url = "https://market.android.com/details?id="+a.getClassName();
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.putExtra(android.content.Intent.EXTRA_TEXT, (getString(R.string.check_out)+" "+getString(R.string.this_app)+" "+a.getName())+": "+url);
			i.setType("text/plain");
			// The chooser lists every app that accepts plain-text sends.
			startActivity(Intent.createChooser(i, (getString(R.string.other))));
		} else if (refType.equals("Twitter")) { // Start Twitter Clients
			url = "https://market.android.com/details?id="+a.getClassName();	
			// Three tweet intents are tried in turn, each catch falling back to the next, and the
			// dialog appears only when all three fail.
			Intent intent = new Intent("com.twidroidpro.SendTweet");
			intent.putExtra("com.twidroidpro.extra.MESSAGE", getString(R.string.check_out)+" "+a.getName()+" at "+url);
			intent.setType("application/twitter");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException activityException) {
				Intent Twidroid = new Intent("com.twidroid.SendTweet");
				Twidroid.putExtra("com.twidroid.extra.MESSAGE", getString(R.string.check_out)+" "+a.getName()+" at "+url);
				Twidroid.setType("application/twitter");
				try {
					startActivity(Twidroid);
				} catch (ActivityNotFoundException activityException1) {
					// Unlike the first two attempts, this intent sets no MIME type.
					Intent Twidgit = new Intent("com.disretrospect.twidgit.TWEET");
					Twidgit.putExtra("com.disretrospect.twidgit.extras.MESSAGE", getString(R.string.check_out)+" "+a.getName()+" at "+url);
					try {
						startActivity(Twidgit);
					} catch (ActivityNotFoundException activityException2) {  
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.missing_twitter_client)
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					} 
				}  
			}
		}
	}
}
