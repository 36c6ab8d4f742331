/*
 * A ListView subclass with only the XML inflation constructor, so it can be declared in layouts
 * and behaves as a plain ListView.
 */
package com.talvalor.officeeight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 对话框里的列表
 */
public class mListView extends ListView {

	public mListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
