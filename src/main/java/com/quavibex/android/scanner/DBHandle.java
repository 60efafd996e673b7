/*
 * Stores scanned documents and their pages in a private SQLite database with two tables, Items and
 * Pages, where each page row points to its document through db_parentid. The connection sits in a
 * static field shared by every instance and is opened lazily: each public method first calls
 * setupDB while it is null, which also creates both tables if they are absent. The insert, update
 * and delete methods each run SQL directly on the database. initData reads everything back into
 * m_items, building one Item per document row and attaching its pages.
 */
package com.quavibex.android.scanner;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class DBHandle {
	private final String m_szDBName="PDFDB";
	/**
	 * Static, so one open connection is shared by every DBHandle; it stays null until the first
	 * method that needs it runs.
	 */
	static SQLiteDatabase myDB = null;
	private Context m_context;
	
	//Data
	ArrayList<Item> m_items = new ArrayList<Item>();
	
	DBHandle(Context context)
	{
		m_context =context;
	}

	/**
	 * In-memory copy of one Pages row; m_parentid holds the db_id of the owning Items row.
	 */
	public class Page
	{
		int m_pageid;
		int m_parentid;
		String m_path;
		int m_ocr;
		
		Page(int id, int parent, String path,int ocr)
		{
			m_pageid  = id;
			m_parentid = parent;
			m_path = path;
			m_ocr = ocr;
		}
	};

	/**
	 * In-memory copy of one Items row plus the pages initData attached to it, in the order the
	 * page query returned them.
	 */
	public class Item
	{
		ArrayList<Page> pages = new ArrayList<Page>();
		int m_docid;
		String m_path;
		String m_name;
		int m_coverpageindex;
		int m_remakepdf;

		Item(int id,String name,String path,int coverpageindex,int remake)
		{
			m_docid = id;
			m_path = path;
			m_name = name;
			m_coverpageindex = coverpageindex;
			m_remakepdf = remake;
		}
		
		/**
		 * The page's parent is taken from this item's m_docid, so the caller passes no parent id.
		 */
		public void AddPage(int pageid,String path,int ocr)
		{
			Page p = new Page(pageid,m_docid,path,ocr);
			pages.add(p);
		}
	};
	
	/**
	 * Opens or creates the database in app-private storage; the IF NOT EXISTS clauses let it run
	 * on any first use without touching existing rows.
	 */
	private void setupDB()
	{
		myDB = m_context.openOrCreateDatabase(m_szDBName, Context.MODE_PRIVATE, null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS "
                + "Items"
                + " (db_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, db_name VARCHAR, db_path VARCHAR, db_coverpageindex INT, db_remakepdf INT);");	
        myDB.execSQL("CREATE TABLE IF NOT EXISTS "
                + "Pages"
                + " (db_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, db_parentid INT, db_path VARCHAR, db_ocr INT);");	
	}

	public void insertItem(String name,String path,int coverpageindex,int remake)
	{
		if (myDB==null)
			setupDB();
		
		// The new row's db_id is not returned; a caller can look it up afterwards with
		// getItemId(path).
		myDB.execSQL(
                "INSERT INTO Items"
                        + " (db_name, db_path, db_coverpageindex, db_remakepdf) VALUES ("
                        + "?, ?,'"+coverpageindex+"','"+remake+"');", new Object[] { name, path });
	}

	public void insertPage(int parentid,String path,int ocr)
	{
		if (myDB==null)
			setupDB();
		
		// parentid is stored as given and is what initData, the page updates and the deletes later
		// match on.
		myDB.execSQL(
                "INSERT INTO Pages"
                        + " (db_parentid, db_path, db_ocr ) VALUES ("
                        + parentid + ", ?,'"+ocr+"');", new Object[] { path });
	}
	
	//Update calls
	public void updateItemName(int docid, String name)
	{
		if (myDB==null)
			setupDB();
		
		myDB.execSQL(
                "UPDATE Items"
                        + " SET db_name = ? WHERE db_id = '" + docid + "';", new Object[] { name });
	}
	
	public void updateItemRemake(int docid, int remake)
	{
		if (myDB==null)
			setupDB();
		
		myDB.execSQL(
                "UPDATE Items"
                        + " SET db_remakepdf = '" + remake + "' WHERE db_id = '" + docid + "';");
	}	

	public void updatePagePath(int docid,int pageid, String path)
	{
		if (myDB==null)
			setupDB();
		
		// Matching both parent and page id means a pageid belonging to another document updates
		// nothing.
		myDB.execSQL(
                "UPDATE Pages"
                        + " SET db_path = ? WHERE db_parentid = '" + docid +"' AND db_id = '" + pageid + "';",
                new Object[] { path });

	}
	
	public void updatePageOCR(int docid,int pageid, int ocr)
	{
		if (myDB==null)
			setupDB();
		
		myDB.execSQL(
                "UPDATE Pages"
                        + " SET db_ocr = '" + ocr + "' WHERE db_parentid = '" + docid +"' AND db_id = '" + pageid + "';");

	}	
	public void updateItemCoverPageIndex(int docid,int coverpageindex)
	{
		if (myDB==null)
			setupDB();
		
		myDB.execSQL(
                "UPDATE Items"
                        + " SET db_coverpageindex = '" + coverpageindex + "' WHERE db_id = '" + docid + "';");
	}	
	
	public void deleteItemIndexWithPages(int docid)
	{
		if (myDB==null)
			setupDB();
		
		// Pages go first, then the item, so no page row is left pointing at the removed id.
		myDB.execSQL(
                "DELETE FROM Pages"
                        + " WHERE db_parentid = '" + docid + "';");
		
		myDB.execSQL(
                "DELETE FROM Items"
                        + " WHERE db_id = '" + docid + "';");
	}
	
	public void deletePage(int indexitem, String path)
	{
		if (myDB==null)
			setupDB();
		
		// Every page of that document whose stored path equals path is removed, so duplicate paths
		// all go at once.
		myDB.execSQL(
                "DELETE FROM Pages"
                        + " WHERE db_parentid = '" + indexitem + "' AND db_path = ?;", new Object[] { path });
	}
	
	public int getItemId(String path)
	{
	    if (myDB==null)
	        setupDB();
	    
	    // Yields the db_id of the first row the cursor returns for that path, or -1 when no item
	    // has it.
	    Cursor c = myDB.rawQuery("SELECT * FROM Items WHERE db_path=?", new String[] { String.valueOf(path) });
	    // No matching item: the cursor is empty
	    if (c==null || !c.moveToFirst())
	    {
	        if (c!=null)
	            c.close();
	        return -1;
	    }
        int id=c.getInt(c.getColumnIndex("db_id"));
        c.close();
        return id;
	}
	
	public int getItems()
	{
        if (myDB==null)
            setupDB();
        
        // Only counts rows in the table; m_items is neither read nor changed.
        Cursor c = myDB.rawQuery("SELECT * FROM Items ",null);
        
        int count = c.getCount();
        c.close();
        return count;
	}
	
	public int initData()
	{
		if (myDB==null)
			setupDB();
		
		// Cleared first so repeated calls reload rather than append duplicates.
		m_items.clear();
		Cursor c = myDB.rawQuery("SELECT * FROM Items ",null);
		if (c==null)
			return 0;

		String name;
		String path;
		int docid;
	    int coverpageindex;
	    int remakepdf;
	    
	    // The do/while reads the current row before advancing, so the cursor must sit on the first
	    // row; an empty table returns 0 with m_items left empty.
	    c.moveToFirst();
	    if (c==null || c.getCount()<=0) { c.close(); return 0; }
	     
	    do
	    {
	     name = c.getString(c.getColumnIndex("db_name"));
	     path = c.getString(c.getColumnIndex("db_path"));
	     docid=c.getInt(c.getColumnIndex("db_id"));
	     coverpageindex=c.getInt(c.getColumnIndex("db_coverpageindex"));							
	     remakepdf=c.getInt(c.getColumnIndex("db_remakepdf"));							
	     
	     Log.e("initData","Item id:"+docid+" Cover id:"+coverpageindex+" Name:"+name+" Path:"+path);
	     Item item = new Item(docid,name,path,coverpageindex,remakepdf);
	     
	     //Get pages
	     Cursor cPages = myDB.rawQuery("SELECT * FROM Pages WHERE db_parentid = "+docid,null);
	     cPages.moveToFirst();
	     if (cPages!=null  && cPages.getCount()>0)
	     {
	    	 do
	    	 {
	    		 path = cPages.getString(cPages.getColumnIndex("db_path"));
	    		 // docid is reused here for the page id; the Item was already built, so its
	    		 // m_docid keeps the document id.
	    		 docid=cPages.getInt(cPages.getColumnIndex("db_id"));
	    		 int ocr=cPages.getInt(cPages.getColumnIndex("db_ocr"));
	    		 Log.e("initData","Page id:"+docid+" Path:"+path+" OCR:"+ocr);
	    		 item.AddPage(docid,path,ocr);
	    	 }
	    	 while (cPages.moveToNext());
	     }
	     cPages.close();
	     
	     m_items.add(item);
	    }
	    while (c.moveToNext());
	    
	    // Number of Items rows, which equals the number of entries just added to m_items.
	    int count = c.getCount();
	    c.close();
	    return count;
	}
}
