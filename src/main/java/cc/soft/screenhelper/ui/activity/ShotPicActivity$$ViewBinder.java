/*
 * Puts the views of ShotPicActivity's layout into its fields and routes their clicks. bind looks
 * up each id in the given source, casts it to the field's type and stores it. unbind clears the
 * same four fields so the views can be released.
 */
package cc.soft.screenhelper.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cc.soft.screenhelper.R;

public class ShotPicActivity$$ViewBinder<T extends ShotPicActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so a layout missing any of these ids fails here. ivPic, btnQuit and
   * btnShot forward clicks to target.onClick, while llShot gets no listener.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivPic, "field 'ivPic' and method 'onClick'");
    target.ivPic = finder.<ImageView>castView(view, R.id.ivPic, "field 'ivPic'");
    ((View) view).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btnQuit, "field 'btnQuit' and method 'onClick'");
    target.btnQuit = finder.<Button>castView(view, R.id.btnQuit, "field 'btnQuit'");
    ((View) view).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btnShot, "field 'btnShot' and method 'onClick'");
    target.btnShot = finder.<Button>castView(view, R.id.btnShot, "field 'btnShot'");
    ((View) view).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.llShot, "field 'llShot'");
    target.llShot = finder.<LinearLayout>castView(view, R.id.llShot, "field 'llShot'");
  }

  /**
   * Only drops the references; the listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.ivPic = null;
    target.btnQuit = null;
    target.btnShot = null;
    target.llShot = null;
  }
}
