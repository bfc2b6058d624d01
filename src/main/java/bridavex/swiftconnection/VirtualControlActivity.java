/*
 * Screen with a mouse tab and an IR tab, each backed by a fragment page in a pager. Connection
 * details arrive as intent extras and are exposed through getDVRInfo. The nested adapter keeps the
 * tab strip and the pager in step: a tab change moves the pager, and a page selection repaints the
 * tabs and selects the matching tab. m_tabItems holds the icon name for each tab position, so it
 * must be filled in the same order as the adapter's tabs.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import bridavex.swiftconnection.remote.RemoteIRPage;
import bridavex.swiftconnection.remote.RemoteMousePage;
import bridavex.swiftconnection.widget.UnswipeViewPager;

public class VirtualControlActivity extends AppCompatActivity {
    public static final String TAG = "__VirtualCtrlActivity__";
    private static final String TAG_MOUSE = "Mouse";
    private static final String TAG_IR = "IR";

    /**
     * Returns the stored value for one of four keys and "error" for any other key; a value is null
     * if the launching intent lacked that extra.
     */
    public String getDVRInfo(String Info) {
        return switch (Info) {
            case "host" -> mHost;
            case "port" -> mPort;
            case "user" -> mUser;
            case "password" -> mPass;
            default -> "error";
        };
    }
    private String mHost = "";
    private String mPort = "";
    private String mUser = "";
    private String mPass = "";

    VirtualControlTabAdapter mTabAdapter;
    TabHost mTabHost;
    /**
     * Keyed by tab position: 0 is the mouse tab and 1 the IR tab, in addNewTab call order.
     */
    private SparseArray<TabItem> m_tabItems = new SparseArray<>();
    private class TabItem {
        String tag;
        String drawableName;

        TabItem(String tag, String drawableName) {
            this.tag = tag;
            this.drawableName = drawableName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();

        // Each missing extra replaces the empty-string default with null.
        mHost = intent.getStringExtra("host");
        mPort = intent.getStringExtra("port");
        mUser = intent.getStringExtra("user");
        mPass = intent.getStringExtra("password");

        super.onCreate(savedInstanceState);
        AppUtility.applyEdgeToEdgeInsetPadding(this);
        setContentView (R.layout.fragment_virtualcontrol_pager);

        findViewById(R.id.button_back).setOnClickListener(v -> finish());

        mTabHost = findViewById(R.id.virtual_control_tabhost);
        // Required before adding tabs to a TabHost that is found by id.
        mTabHost.setup();

        // The constructor wires both listeners and sets itself as the pager's adapter, so it must
        // exist before addNewTab runs.
        mTabAdapter = new VirtualControlTabAdapter(this, mTabHost, findViewById(R.id.virtual_control_pager));

        addNewTab(TAG_MOUSE, "button_mousesettings", getString(R.string.mouse), RemoteMousePage.class);
        addNewTab(TAG_IR, "button_zwave", getString(R.string.ir), RemoteIRPage.class);

        final TabWidget tabWidget = mTabHost.getTabWidget();
        // Initial paint: only the first tab is drawn pressed.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) tabWidget.getChildAt(i);
            TabItem item = m_tabItems.get(i);
            tab.setTag(item.tag);
            updateTabs(tab, item, i == 0);
            // Repaints on ACTION_DOWN so the pressed look appears at once; returning false lets
            // TabHost still handle the touch and switch tabs.
            tab.setOnTouchListener((v, event) -> {
                v.performClick();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    String tag = (String)v.getTag();
                    for (int j = 0; j < mTabHost.getTabWidget().getChildCount(); j++) {
                        ViewGroup child = (ViewGroup) tabWidget.getChildAt(j);
                        updateTabs(child, m_tabItems.get(j), tag.equals(child.getTag()));
                    }
                }
                return false;
            });
        }

        // Restores the tab whose tag was saved under "tab" when the activity is recreated.
        if (savedInstanceState != null)
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
    }

    void addNewTab(String tag, String drawableName, String title, Class<?> cls) {
        //Control Fragment Pages
        try {
            // The key is the current size, giving positions 0, 1 and so on; the item is stored
            // even if a later step in this block throws.
            m_tabItems.put(m_tabItems.size(), new TabItem(tag, drawableName));
            View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
            TextView tv = view.findViewById(R.id.title);
            tv.setText(title);
            mTabAdapter.addTab(mTabHost.newTabSpec(tag).setIndicator(view), cls, null);
        } catch (NullPointerException e) {
            Log.e(TAG,e.getMessage());
        }
    }


    /**
     * Expects the tab_indicator layout to put an ImageView at child 0 and a TextView at child 1. A
     * pressed tab uses the name with "_high" appended, e.g. "button_zwave_high"; if no drawable
     * has that name the lookup returns 0 and the icon is left unchanged.
     */
    void updateTabs(ViewGroup tab, TabItem item, boolean pressed) {
        ImageView indicator = (ImageView)tab.getChildAt(0);
        TextView title = (TextView)tab.getChildAt(1);
        tab.setBackgroundResource(pressed ? R.color.tabpressed : R.color.tabnormal);
        title.setTextColor(getResources().getColor(pressed ? R.color.tabtextpressed : R.color.tabtextnormal));
        String drawableName = pressed ? item.drawableName + "_high" : item.drawableName;
        final int resId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        if (resId == 0)
            return;
        indicator.setVisibility(View.VISIBLE);
        indicator.setImageResource(resId);
    }

     public static class VirtualControlTabAdapter extends FragmentPagerAdapter
             implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener
     {
         /**
          * Describes one pager page: the fragment class to create and its arguments.
          */
         static class TabInfo {
             private final String tag;
             private final Class<?> fragmentClass;
             private Bundle args;

             TabInfo(String _tag, Class<?> _fragmentClass, Bundle _args) {
                 tag = _tag;
                 fragmentClass = _fragmentClass;
                 args = _args;
             }
         }

         /**
          * TabHost needs content for every spec, so each tab gets an empty zero-size view while
          * the pager shows the real page.
          */
         static class DummyTabFactory implements TabHost.TabContentFactory {
             private final Context mContext;

             DummyTabFactory(Context context) {
                 mContext = context;
             }

             @Override
             public View createTabContent(String tag) {
                 View v = new View(mContext);
                 v.setMinimumWidth(0);
                 v.setMinimumHeight(0);
                 return v;
             }
         }

         private final Context mContext;
         private final TabHost mTabHost;
         private final UnswipeViewPager mViewPager;

         /**
          * mTabs gains one entry for every addTab call, while mTabSpecs keeps only the first spec
          * for each tag.
          */
         private final ArrayList<TabInfo> mTabs = new ArrayList<>();
         private final ArrayList<TabHost.TabSpec> mTabSpecs = new ArrayList<>();

         @Override
         public int getCount() {
             return mTabs.size();
         }

         VirtualControlTabAdapter(FragmentActivity activity, TabHost tabHost, UnswipeViewPager pager)
         {
             super(activity.getSupportFragmentManager());
             mContext = activity;
             mTabHost = tabHost;
             mViewPager = pager;
             mTabHost.setOnTabChangedListener(this);
             mViewPager.setAdapter(this);
             mViewPager.addOnPageChangeListener(this);
         }

         /**
          * A repeated tag still adds a page but no new tab to the host.
          */
         void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args)
         {
             tabSpec.setContent(new DummyTabFactory(mContext));
             String tag = tabSpec.getTag();

             TabInfo info = new TabInfo(tag, clss, args);
             mTabs.add(info);
             boolean exists = false;
             if (mTabSpecs.size() != 0) {
                 for (int i = 0; i < mTabSpecs.size(); i++) {
                     if (tag.equals(mTabSpecs.get(i).getTag())) {
                         exists = true;
                         break;
                     }
                 }
             }
             if (!exists) {
                 mTabSpecs.add(tabSpec);
                 mTabHost.addTab(tabSpec);
             }
             // Lets the pager pick up the new page count.
             notifyDataSetChanged();
         }

         @NonNull
         @Override
         public Fragment getItem(int position) {
             TabInfo info = mTabs.get(position);
             // Builds a new fragment from the stored class name and arguments;
             // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
             return Fragment.instantiate(mContext, info.fragmentClass.getName(), info.args);
         }

         @Override
         public void onTabChanged(String tabId) {
             // Tab index and page position match because both are added in the same order.
             int position = mTabHost.getCurrentTab();
             mViewPager.setCurrentItem(position);
         }

         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

         @Override
         public void onPageSelected(int position) {
             TabWidget widget = mTabHost.getTabWidget();
             // update tab pressed status
             for (int i = 0; i < widget.getChildCount(); i++) {
                 ViewGroup tab = (ViewGroup) widget.getChildAt(i);
                 TabItem item = ((VirtualControlActivity)mContext).m_tabItems.get(i);
                 ((VirtualControlActivity)mContext).updateTabs(tab, item, i == position);
             }
             // Keep focus from moving into the tab widget while switching tabs
             int oldFocusability = widget.getDescendantFocusability();
             widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
             // Triggers onTabChanged, which asks the pager for the page it already shows.
             mTabHost.setCurrentTab(position);
             widget.setDescendantFocusability(oldFocusability);
         }

         @Override
         public void onPageScrollStateChanged(int state) { }
     }
}
