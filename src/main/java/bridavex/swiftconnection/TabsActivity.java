/*
 * Builds a tabbed main screen in which a TabHost and a ViewPager are kept in step by TabsAdapter,
 * which serves one fragment class per tab. addNewTab records each tab's tag and icon base name in
 * m_tabItems, keyed by position, and registers the tab with the adapter. updateTabs then uses
 * those entries to repaint tab colours and icons on touch or page change. Intents delivered
 * through onNewIntent set a flag that onResume turns into a confirm dialog, and confirming
 * forwards the intent's extras to BridaVexActivity.
 */
package bridavex.swiftconnection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bridavex.swiftconnection.notification.NotificationHistoryFragment;

public class TabsActivity extends FragmentActivity implements INotification {

	public static final String		TAG = "__TabsActivity__";

	TabHost		mTabHost;
	TabsAdapter	mTabsAdapter;
	/**
	 * Set by onNewIntent and cleared by whichever of onResume or onPause runs next, so each
	 * delivered intent is offered at most once.
	 */
	boolean 	mHasNotification = false;
	// The prompt dialogs this screen has shown, so onDestroy can dismiss them.
	List<AlertDialog>	mNotifications = new ArrayList<AlertDialog>();
	/**
	 * Keys run 0..n-1 in the order tabs were added, so a key matches the tab widget child index
	 * and the pager position.
	 */
	private SparseArray<TabItem>	m_tabItems = new SparseArray<TabsActivity.TabItem>();
	private static final String		TAG_DVR = "dvr";
	private static final String		TAG_ABOUT = "about";
	private static final String		TAG_BACKUP_LIST = "backup_list";
	private static final String		TAG_NOTIFY_HISTORY = "notif";
	private static final String		TAG_HONEYWELL = "honeywell_oga";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabs_pager);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mTabsAdapter = new TabsAdapter(this, mTabHost, (ViewPager) findViewById(R.id.pager));

		// These three tabs are always added first, so the DVR tab sits at position 0 and is the
		// one drawn as selected below.
		addNewTab(TAG_DVR, "button_dvrlist", this.getString(R.string.tabsdvr), LoginPage.class);
		addNewTab(TAG_BACKUP_LIST, "button_backuplist", this.getString(R.string.tabsbackup), BackupFilesPage.class);
		addNewTab(TAG_ABOUT, "button_informationlist", this.getString(R.string.tabsabout), AboutPage.class);

		// Push notification history
		try{
			// If the boolean resource is missing, NotFoundException is caught and the tab is
			// simply not added.
			if (this.getResources().getBoolean(R.bool.enablePushNotificationHistory)){
				addNewTab(TAG_NOTIFY_HISTORY, "button_notif", this.getString(R.string.tabsnotif), NotificationHistoryFragment.class);
			}
		}catch(Resources.NotFoundException e){
			Log.w(TAG, "WARNING: "+ e.getMessage());
		}

		// Custom
		try{
			 if (this.getResources().getBoolean(R.bool.enableHoneywellCustomFunc)){

				addNewTab(TAG_HONEYWELL, "button_honeywell_oga", this.getString(R.string.honeywell_custom), HoneywellCustomPage.class);
			 }
		}catch(Resources.NotFoundException e){
			Log.w(TAG, "WARNING: "+ e.getMessage());
		}

		TabWidget tabWidget = mTabHost.getTabWidget();
		// Each indicator gets its TabItem tag so the touch listener can find which tab was hit,
		// and only index 0 starts in the pressed look.
		for (int i=0; i<tabWidget.getChildCount(); i++) {
            ViewGroup vg = (ViewGroup)tabWidget.getChildAt(i);

            TabItem tab = m_tabItems.get(i);
            vg.setTag(tab.tag);
            updateTabs(vg, tab, (i==0));
            vg.setOnTouchListener(new android.view.View.OnTouchListener() {

				@Override
				public boolean onTouch(android.view.View v, MotionEvent event) {
					// On ACTION_DOWN every tab is repainted, marking only the one whose tag equals
					// the touched view's tag as pressed.
					if (event.getAction()==android.view.MotionEvent.ACTION_DOWN){
						String tag = (String)v.getTag();
						for (int i=0; i<mTabHost.getTabWidget().getChildCount(); i++) {
							ViewGroup vg = (ViewGroup)tabWidget.getChildAt(i);

							updateTabs(vg, m_tabItems.get(i), (tag.equals(vg.getTag())));
						}
					}

					// Returning false leaves the touch unconsumed, so the TabHost still handles it
					// and switches tab as usual.
					return false;
				}
			});
		}

		if (savedInstanceState != null) {
			// Restores the tab whose tag was saved under the "tab" key.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	@Override
	public void onBackPressed(){
		// Merge with Home scene
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_HOME);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The dialog is not shown here; onResume shows it once the activity is in front again.
		mHasNotification=true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(mHasNotification) {
			mHasNotification = false;
			onNotificationConfirm(getIntent(), this);
		}

		// When the last tab is the current one on resume, the screen goes back to tab 0 in both
		// the TabHost and the pager; with four tabs that means index 3 becomes 0.
		if (mTabHost.getCurrentTab()==m_tabItems.size()-1) {
			mTabHost.setCurrentTab(0);
			mTabsAdapter.mViewPager.setCurrentItem(0);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		if(mHasNotification) {
			mHasNotification = false;
			// A notification still pending at pause is dropped, and the intent is swapped for an
			// empty one so it is not shown again later.
			setIntent(new Intent());
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Dialogs still open are dismissed here; ones the user already closed are skipped by the
		// isShowing check.
		for(int i = 0; i < mNotifications.size(); i++) {
			AlertDialog alrtDlg = mNotifications.get(i);
			if(alrtDlg.isShowing()) {
				alrtDlg.dismiss();
			}
		}

	}

	private void addNewTab(String tag, String drawableName, String indicator, Class<?> clazz){
		try{
			// The key is the current size, so the first tab gets 0, the second 1, and so on.
			m_tabItems.append(m_tabItems.size(), new TabItem(tag, drawableName));
			// Inflated without a parent, because the TabSpec indicator takes the view itself.
			android.view.View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
			TextView title = (TextView) tabIndicator.findViewById(R.id.title);
			title.setText(indicator);
			mTabsAdapter.addTab(mTabHost.newTabSpec(tag).setIndicator(tabIndicator), clazz, null);
		}catch(NullPointerException e){
			Log.e(TAG, "[addTab] "+e.getMessage());
		}
	}

	private void updateTabs(ViewGroup tab, TabItem item, boolean isPressedTab){
		// Depends on the tab_indicator layout having the icon as child 0 and the title as child 1.
		ImageView iv = (ImageView)tab.getChildAt(0);
		TextView tv = (TextView)tab.getChildAt(1);

		tab.setBackgroundResource(isPressedTab? R.color.tabpressed:R.color.tabnormal);

		tv.setTextColor(getResources().getColor(isPressedTab? R.color.tabtextpressed:R.color.tabtextnormal));

		// Pressed tabs use the "_high" variant of the icon, for example "button_dvrlist" becomes
		// "button_dvrlist_high".
		String drawableName = isPressedTab?(item.drawableName+"_high"):item.drawableName;
		int res= getResources().getIdentifier(drawableName,
																	"drawable",
																	getPackageName());
		// getIdentifier returns 0 when no drawable has that name; in that case only an error is
		// logged and the icon is left as it was.
		if (res==0) {
			Log.e(TAG, "[updateTabs] getIdentifier(drawable) ["+getPackageName()+"]["+drawableName+"] failed");
		}
		else {
			iv.setVisibility(android.view.View.VISIBLE);
			iv.setImageResource(res);
		}
	}

	/**
	 * Serves one fragment per tab and listens to both widgets. A tab change moves the pager, and a
	 * page change repaints the tabs and selects the matching tab.
	 */
	static public class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private final ArrayList<TabHost.TabSpec> mTabSpecs = new ArrayList<TabHost.TabSpec>();
		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		private LoginPage m_LoginPage = null;

		/**
		 * Holds what getItem needs to create a tab's fragment: its tag, class and arguments.
		 */
		static final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		/**
		 * TabHost needs content for every tab, so each one gets an empty zero-size view while the
		 * real page lives in the ViewPager.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public android.view.View createTabContent(String tag) {
				android.view.View v = new android.view.View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			// Registering as tab listener, pager adapter and page listener here is what lets
			// addTab and the two widgets stay in step.
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.addOnPageChangeListener(this);
		}

		void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {

			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);		// add the tab

			// A TabSpec whose tag is already in mTabSpecs is not added to the TabHost a second
			// time.
			if(mTabSpecs.size() != 0) {
				Boolean dulicated = false;
				for (int i = 0; i < mTabSpecs.size(); ++i) {
					if (tag.equals(mTabSpecs.get(i).getTag())) {
						dulicated = true;
						break;
					}
				}
				if (!dulicated) {
					mTabHost.addTab(tabSpec);
					mTabSpecs.add(tabSpec);
				}
			}
			else {
				mTabSpecs.add(tabSpec);
				mTabHost.addTab(tabSpec);
			}
			// Tells the pager that getCount has grown, so the new page can be created.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Fragment.instantiate builds the fragment by class name with the stored arguments.
			Fragment fRes = Fragment.instantiate(mContext, info.clss.getName(), info.args);
			try {
				// Keeps the first fragment created if it casts to LoginPage; for any other class
				// the cast fails, is logged, and the field stays null.
				if (m_LoginPage == null) {
					m_LoginPage = (LoginPage) fRes;
				}
			}catch (Exception e) {
				Log.e(TAG, "null on login page");
			}
			if(fRes==null)
				fRes = Fragment.instantiate(mContext, info.clss.getName(), info.args);

			return fRes;
		}

		/**
		 * Fired by taps on the TabHost; moves the pager to the same index.
		 */
		public void onTabChanged(String tabId) {
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
			TabWidget tabWidget = mTabHost.getTabWidget();
			// Repaints every tab so that only the tab at the selected position looks pressed.
			for (int i=0; i<tabWidget.getChildCount(); i++) {
	            ViewGroup vg = (ViewGroup)tabWidget.getChildAt(i);
	            TabItem tab = ((TabsActivity)mContext).m_tabItems.get(i);
	            ((TabsActivity)mContext).updateTabs(vg, tab, (i==position));
			}

			Log.d(TAG, "onPageSelected: pos= "+position);
			// Descendant focus is blocked while setCurrentTab runs, then the earlier setting is
			// put back, so the tab widget does not take focus during the switch.
			int oldDescFocusability = tabWidget.getDescendantFocusability();
            tabWidget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			// This fires onTabChanged, which sets the pager to the position it already shows, so
			// the two callbacks do not keep calling each other.
			mTabHost.setCurrentTab(position);
			tabWidget.setDescendantFocusability(oldDescFocusability);

			// Custom
			try{
				 // When the custom feature is enabled and the selected page is the Honeywell tab,
				 // its custom action runs on every selection of that page.
				 if (mContext.getResources().getBoolean(R.bool.enableHoneywellCustomFunc)){
					 TabItem tab = ((TabsActivity)mContext).m_tabItems.get(position);
					 if(tab.tag.equals(TAG_HONEYWELL)){
						 HoneywellCustomPage.invokeCustomFunc(mContext);
					 }
				 }
			}catch(Resources.NotFoundException e){
				Log.w(TAG, "WARNING: "+ e.getMessage());
			}
		}
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Builds a message of the form "alert\n" plus the connect prompt and "host:port?", using
	 * default strings when there are no extras or a key is missing.
	 */
	public void onNotificationConfirm (final Intent intent, Context context) {

		StringBuilder strBld = new StringBuilder();

		try {
			String strAlert;
			String strAddress;
			String strPort;

			Bundle bundle = intent.getExtras();
			strAlert = (bundle!=null)?bundle.getString("NAlert", this.getString(R.string.emptyMess)):this.getString(R.string.emptyMess);
			strAddress = (bundle!=null)?bundle.getString("host", this.getString(R.string.emptyHost)):this.getString(R.string.emptyHost);
			strPort = (bundle!=null)?bundle.getString("port", this.getString(R.string.emptyPort)):this.getString(R.string.emptyPort);

			strBld.append(strAlert);
			strBld.append("\n");
			strBld.append(this.getString(R.string.connectTo));
			strBld.append(strAddress);
			strBld.append(":");
			strBld.append(strPort);
			strBld.append("?");
		}
		catch (NullPointerException e) {
			// If the intent is null, the message stays empty but the dialog is still shown.
			Log.e(TAG, "[onNotificationConfirm] "+e.getMessage());
		}
		AlertDialog.Builder	dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setMessage(strBld.toString());
		dialogBuilder.setTitle(this.getString(R.string.notification));
		dialogBuilder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dlgInf, int arg1) {
				doNotification(intent);
				dlgInf.dismiss();
			}

        });
		dialogBuilder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dlgInf, int arg1) {
				dlgInf.dismiss();
			}

        });

		AlertDialog alrtDlg = dialogBuilder.create();
		alrtDlg.show();
		// Kept so onDestroy can dismiss the dialog if it is still showing.
		mNotifications.add(alrtDlg);
	}
	public void doNotification(Intent intent) {
		try{
			Intent confirmIntent = new Intent(this, BridaVexActivity.class);
			confirmIntent.putExtras(intent.getExtras());
			// CLEAR_TOP with SINGLE_TOP reuses an existing BridaVexActivity instead of stacking a
			// new one.
			confirmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Records this activity's short class name under "NSender" for the receiving activity.
			confirmIntent.putExtra("NSender", getComponentName().getShortClassName());
			startActivity(confirmIntent);
		}catch (NullPointerException e) {
			e.printStackTrace();
			Log.e(TAG, "[doNotification] ERROR: " + e.getMessage());
		}
	}

	/**
	 * Holds a tab's tag and the base name of its icon drawable, which updateTabs uses to pick the
	 * normal or "_high" image.
	 */
	private class TabItem {
		String tag;
		String drawableName;

		TabItem(String tag, String drawableName){
			this.tag = tag;
			this.drawableName = drawableName;
		}
	}
}
