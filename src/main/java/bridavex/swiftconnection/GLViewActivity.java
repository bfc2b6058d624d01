/*
 * A DisplayActivity base that holds a GLPanel and enables zoom only for single-channel layouts,
 * doing nothing while no panel is set.
 */
package bridavex.swiftconnection;

import android.os.Bundle;

public class GLViewActivity extends DisplayActivity
{

    protected GLPanel mGLView = null;
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);         
    }

    public GLPanel getGLView()
    {
        return mGLView;
    }

    public void setZoomable( boolean value )
    {
        if ( mGLView != null )
            mGLView.setZoomable( value );
    }

    /**
     * Divide 1 enables zoom; the zoom view is then reset to unzoomed.
     */
    protected void determineGLViewZoomable( int divide )
    {
        setZoomable( divide == 1 ? true : false );
        if ( mGLView != null )
            mGLView.DoResetZoomView();
    }

}
