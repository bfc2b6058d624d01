package bridavex.swiftconnection.widget.QuickAction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup shown under an anchor view. The layout given is inflated into mRootView; subclasses look
 * up and bind its views.
 */
public class QuickAction
{
	protected Context mContext;
	protected View mRootView;
	protected PopupWindow mWindow;

	public QuickAction(Context context, int layoutId)
	{
		mContext = context;
		mRootView = LayoutInflater.from(context).inflate(layoutId, null);
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside or back close the popup.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setOutsideTouchable(true);
	}

	public void show(View anchor)
	{
		onShow();
		mWindow.showAsDropDown(anchor);
	}

	protected void onShow()
	{
	}

	public void dismiss()
	{
		mWindow.dismiss();
	}

	public boolean isShowing()
	{
		return mWindow.isShowing();
	}

	/**
	 * Tag of an item view: the index of the item it stands for.
	 */
	public static class ActionItemExtraHolder
	{
		private final int mIndex;

		public ActionItemExtraHolder(int index)
		{
			mIndex = index;
		}

		public int getIndex()
		{
			return mIndex;
		}
	}
}
