package com.rallano.octopus.sdk.widget;

/**
 * The contract for form fields: a name, the current value as a string, and a reset to the initial
 * state.
 */
public abstract interface FormItem
{
  public abstract String getName();

  public abstract String getValue();

  public abstract void restoreState();
}
