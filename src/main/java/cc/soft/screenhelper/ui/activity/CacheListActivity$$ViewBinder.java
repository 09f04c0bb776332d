/*
 * Connects a CacheListActivity-type target to its views once its layout is set. bind looks up each
 * required view by id and casts it into the matching field. It routes clicks on the two buttons to
 * target.onClick. unbind clears the same six fields.
 */
package cc.soft.screenhelper.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cc.soft.screenhelper.R;

public class CacheListActivity$$ViewBinder<T extends CacheListActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the id is absent from the source, so
    // every id here must exist in the layout.
    view = finder.findRequiredView(source, R.id.lvContent, "field 'lvContent'");
    target.lvContent = finder.castView(view, R.id.lvContent, "field 'lvContent'");
    view = finder.findRequiredView(source, R.id.btnSure, "field 'btnSure' and method 'onClick'");
    target.btnSure = finder.castView(view, R.id.btnSure, "field 'btnSure'");
    // Both buttons share one onClick, which tells them apart by view id; the debouncing listener
    // drops clicks that arrive in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btnAdd, "field 'btnAdd' and method 'onClick'");
    target.btnAdd = finder.castView(view, R.id.btnAdd, "field 'btnAdd'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.llControll, "field 'llControll'");
    target.llControll = finder.castView(view, R.id.llControll, "field 'llControll'");
    view = finder.findRequiredView(source, R.id.tvHadLink, "field 'tvHadLink'");
    target.tvHadLink = finder.castView(view, R.id.tvHadLink, "field 'tvHadLink'");
    view = finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'");
    target.scrollView = finder.castView(view, R.id.scrollView, "field 'scrollView'");
  }

  /**
   * Nulls every field set in bind, so the target no longer holds the views after unbinding.
   */
  @Override public void unbind(T target) {
    target.lvContent = null;
    target.btnSure = null;
    target.btnAdd = null;
    target.llControll = null;
    target.tvHadLink = null;
    target.scrollView = null;
  }
}
