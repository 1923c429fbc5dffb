/*
 * Holds typed references to the views of fragment_messages: a LinearLayout, a RecyclerView and two
 * TextViews, one of them named for the case of no messages. An instance is created by inflate from
 * the layout or by bind over an existing view tree. Every path ends in ViewDataBinding and uses
 * DataBindingUtil's default component unless one is given.
 */
package com.dormevio.bpps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.dormevio.bpps.R;

public abstract class FragmentMessagesBinding extends ViewDataBinding {
  @NonNull
  public final TextView messageText;

  @NonNull
  public final LinearLayout messagesLayout;

  @NonNull
  public final RecyclerView messagesList;

  @NonNull
  public final TextView noMessagesText;

  /**
   * messageText and noMessagesText are both TextView, so a subclass must pass them in this order;
   * a swap would compile and bind each field to the other view.
   */
  protected FragmentMessagesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView messageText, LinearLayout messagesLayout, RecyclerView messagesList,
      TextView noMessagesText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.messageText = messageText;
    this.messagesLayout = messagesLayout;
    this.messagesList = messagesList;
    this.noMessagesText = noMessagesText;
  }

  @NonNull
  public static FragmentMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentMessagesBinding>inflateInternal(inflater, R.layout.fragment_messages, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * With no parent, the result is detached and the caller must add it.
   */
  @NonNull
  @Deprecated
  public static FragmentMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentMessagesBinding>inflateInternal(inflater, R.layout.fragment_messages, null, false, component);
  }

  /**
   * Wraps a tree already inflated from fragment_messages and casts the result to this type.
   */
  public static FragmentMessagesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentMessagesBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentMessagesBinding)bind(component, view, R.layout.fragment_messages);
  }
}
