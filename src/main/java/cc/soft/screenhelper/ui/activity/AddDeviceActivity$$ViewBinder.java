/*
 * Binds AddDeviceActivity's views. bind finds each required view by id, casts it into the target's
 * field, and gives btnAdd and tvHadLink debounced listeners that forward to target.onClick. unbind
 * clears the same eight fields.
 */
package cc.soft.screenhelper.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cc.soft.screenhelper.R;

public class AddDeviceActivity$$ViewBinder<T extends AddDeviceActivity> implements ButterKnife.ViewBinder<T> {

  /**
   * findRequiredView throws when an id is missing from source, with the quoted field name in the
   * message. The layout must therefore contain all eight ids.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each pair of lines finds the view, then casts it to the field's declared type before storing
    // it.
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.etFirst, "field 'etFirst'");
    target.etFirst = finder.castView(view, R.id.etFirst, "field 'etFirst'");
    view = finder.findRequiredView(source, R.id.etSecond, "field 'etSecond'");
    target.etSecond = finder.castView(view, R.id.etSecond, "field 'etSecond'");
    view = finder.findRequiredView(source, R.id.etThird, "field 'etThird'");
    target.etThird = finder.castView(view, R.id.etThird, "field 'etThird'");
    view = finder.findRequiredView(source, R.id.etFour, "field 'etFour'");
    target.etFour = finder.castView(view, R.id.etFour, "field 'etFour'");
    view = finder.findRequiredView(source, R.id.etPort, "field 'etPort'");
    target.etPort = finder.castView(view, R.id.etPort, "field 'etPort'");
    view = finder.findRequiredView(source, R.id.btnAdd, "field 'btnAdd' and method 'onClick'");
    target.btnAdd = finder.castView(view, R.id.btnAdd, "field 'btnAdd'");
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a quick double tap on Add reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tvHadLink, "field 'tvHadLink' and method 'onClick'");
    target.tvHadLink = finder.castView(view, R.id.tvHadLink, "field 'tvHadLink'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  /**
   * Only the fields are nulled; the click listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.tvName = null;
    target.etFirst = null;
    target.etSecond = null;
    target.etThird = null;
    target.etFour = null;
    target.etPort = null;
    target.btnAdd = null;
    target.tvHadLink = null;
  }
}
