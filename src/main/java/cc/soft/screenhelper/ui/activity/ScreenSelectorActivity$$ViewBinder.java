/*
 * Connects the activity's six view fields to their widgets in the given source and routes taps on
 * three of them to the activity's single onClick handler, while unbind drops the same six
 * references. Each lookup is required, so a missing id stops binding with an error that quotes the
 * field text passed with it.
 */
package cc.soft.screenhelper.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cc.soft.screenhelper.R;

public class ScreenSelectorActivity$$ViewBinder<T extends cc.soft.screenhelper.ui.activity.ScreenSelectorActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * One local view is reused for every lookup, and each listener is attached right after its field
   * is set, while view still points at that widget.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.llScreenShot, "field 'llScreenShot' and method 'onClick'");
    target.llScreenShot = finder.castView(view, R.id.llScreenShot, "field 'llScreenShot'");
    // ButterKnife's debouncing listener ignores taps that come in quick succession. Every tap that
    // gets through goes to target.onClick, which tells the three views apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tvDevice, "field 'tvDevice'");
    target.tvDevice = finder.castView(view, R.id.tvDevice, "field 'tvDevice'");
    view = finder.findRequiredView(source, R.id.llPic, "field 'llPic' and method 'onClick'");
    target.llPic = finder.castView(view, R.id.llPic, "field 'llPic'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ivSendPic, "field 'ivSendPic' and method 'onClick'");
    target.ivSendPic = finder.castView(view, R.id.ivSendPic, "field 'ivSendPic'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.llCachePic, "field 'llCachePic'");
    target.llCachePic = finder.castView(view, R.id.llCachePic, "field 'llCachePic'");
    view = finder.findRequiredView(source, R.id.ivPhoto, "field 'ivPhoto'");
    target.ivPhoto = finder.castView(view, R.id.ivPhoto, "field 'ivPhoto'");
  }

  /**
   * Clears every field that bind set, so the activity stops holding its views.
   */
  @Override public void unbind(T target) {
    target.llScreenShot = null;
    target.tvDevice = null;
    target.llPic = null;
    target.ivSendPic = null;
    target.llCachePic = null;
    target.ivPhoto = null;
  }
}
