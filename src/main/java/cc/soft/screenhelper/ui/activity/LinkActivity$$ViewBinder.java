/*
 * Connects LinkActivity's search button, device list and log view to its fields, sends debounced
 * search-button clicks to the no-argument onClick, and clears the three fields in unbind.
 */
package cc.soft.screenhelper.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cc.soft.screenhelper.R;

public class LinkActivity$$ViewBinder<T extends LinkActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // If any of the three ids is missing from the source, findRequiredView fails with the quoted
    // description.
    view = finder.findRequiredView(source, R.id.btnSearch, "field 'btnSearch' and method 'onClick'");
    target.btnSearch = finder.castView(view, R.id.btnSearch, "field 'btnSearch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick();
      }
    });
    view = finder.findRequiredView(source, R.id.lvContent, "field 'lvContent'");
    target.lvContent = finder.castView(view, R.id.lvContent, "field 'lvContent'");
    view = finder.findRequiredView(source, R.id.tvLog, "field 'tvLog'");
    target.tvLog = finder.castView(view, R.id.tvLog, "field 'tvLog'");
  }

  @Override public void unbind(T target) {
    target.btnSearch = null;
    target.lvContent = null;
    target.tvLog = null;
  }
}
