/*
 * Holds an id, an image path, a date value and a document name and text, all set by the
 * constructor; getters return each of these except the date.
 */
package com.quavibex.android.utils;

public class CarouselDataItem {

	int m_nId;
	String m_szImgPath;
	long m_nDocDate;
	String m_szDocName;
	String m_szDocText;

	
	public CarouselDataItem(int id, String path, long nDocDate,
			String szDocName, String szDocText) {
		m_nId = id;
		m_szImgPath = path;
		m_nDocDate = nDocDate;
		m_szDocName = szDocName;
		m_szDocText = szDocText;
	}
	
	public String getImgPath(){
		return m_szImgPath;
	}
	
	public String getDocName(){
		return m_szDocName;
	}

	public String getDocText(){
		return m_szDocText;
	}

	public int getId(){
		return m_nId;
	}
}
