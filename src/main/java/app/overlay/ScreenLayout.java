/*
 * Declares what a screen layout provides: setting and reading its size, refreshing it, and access
 * to its header, hint, status and footer text views and to its icon, preview and overlay image
 * views.
 */
package app.overlay;

import android.graphics.Point;
import android.widget.ImageView;
import android.widget.TextView;

public interface ScreenLayout
{
  public abstract void setSize(int i, int j);

  public abstract void refresh();

  public abstract Point getScreenSize();

  public abstract TextView getHeaderText();

  public abstract ImageView getIconImage();

  public abstract TextView getHintText();

  public abstract ImageView getPreviewImage();

  public abstract ImageView getOverlayImage();

  public abstract TextView getStatusText();

  public abstract TextView getFooterText();
}
