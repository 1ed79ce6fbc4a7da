/*
 * Gathers one style object per widget kind, each created with its defaults, so every field is
 * non-null once constructed. StyleParser then overwrites their values in place.
 */
package com.rallano.octopus.sdk.style.widget;

import android.content.Context;

public class WidgetStyles {

	public TextStyles textStyles;
	public CheckBoxStyle checkBoxStyle;
	public DropListStyle dropListStyle;
	public InputBoxStyle inputBoxStyle; 
	public FeedbackStyle feedbackStyle;
	public LineStyle lineStyle;
	public ButtonStyle buttonStyle;
	
	/**
	 * The Context goes only to the styles that load images from assets: the check box and the drop
	 * list, which passes it on to its item style.
	 */
	public WidgetStyles(Context context) {
		this.textStyles = new TextStyles();
		this.checkBoxStyle = new CheckBoxStyle(context);
		this.dropListStyle = new DropListStyle(context);
		inputBoxStyle = new InputBoxStyle();
		feedbackStyle = new FeedbackStyle();
		lineStyle = new LineStyle();
		buttonStyle = new ButtonStyle();
	}
}
