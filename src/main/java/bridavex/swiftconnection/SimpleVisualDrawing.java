package bridavex.swiftconnection;

/**
 * Draws the grid lines between the tiles of a visual.
 */
public class SimpleVisualDrawing
{
    /**
     * False when there is no visual yet or the renderer has no surface to draw on.
     */
    public boolean draw(NativeGLRender render, View[] visual)
    {
        if (render == null || visual == null)
            return false;
        return render.drawLines(visual);
    }
}
