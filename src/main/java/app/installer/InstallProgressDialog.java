/*
 * Installs the app's reference data into SQLite behind a fullscreen progress dialog. show() looks
 * for a row in the marker table bblbbl. If the row exists, the dialog never appears; otherwise it
 * shows itself and runs populateDatabase on a new thread. populateDatabase drops the old tables
 * and calls importAssetSql once per table, which reads numbered asset files, splits them into rows
 * and inserts them in one transaction per table. Worker-thread code reaches the views only by
 * posting Runnables to the Handler built in the constructor, so status, progress and the final
 * dismissQuietly() run in post order on that Handler's thread.
 */
package app.installer;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.orm.SqlOrm;

import dalrolor.ara.com.illdruglittle.R;

import java.io.InputStream;
import java.util.regex.Pattern;

public class InstallProgressDialog extends Dialog 
{
	public int progress = 0;
	/**
	 * Last bar value posted, so updateProgress posts only when the scaled value changes.
	 */
	public int lastProgress = 0;
	public Handler handler;
	public ProgressBar progressBar;
	/**
	 * Expected row count of the table being imported; each importAssetSql call overwrites it, and
	 * updateProgress divides by it.
	 */
	public int totalRows = 494;
	public TextView infoText;
	/**
	 * Counts rows attempted, not rows stored: it advances even when an insert throws.
	 */
	public int rowsInserted = 0;
	public InstallProgressDialog(Context context) 
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(
			      WindowManager.LayoutParams.FLAG_FULLSCREEN,
			      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Fully transparent colour, so only the layout's own views are visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000)); 
		setContentView(R.layout.progressbar);
		// The Handler binds to the looper of the thread that constructs the dialog; every later UI
		// update is posted through it.
		handler=new Handler();
	}
	
	public final void populateDatabase(SQLiteDatabase db, Context applicationContext) 
	{
		try
		{
			// bblbbl is created only after every import, so a successful query means a finished
			// install; any failure, such as a missing table, triggers the rebuild below.
			db.rawQuery("select screen from bblbbl", null).close();
		}
		catch(Exception ex1)
		{
			// Each drop has its own try, so a table that does not exist does not stop the
			// remaining drops.
			try
			{
				db.execSQL("DROP TABLE `ill`");
			}
			catch(Exception ex2)
			{
				
			}
			try
			{
				db.execSQL("DROP TABLE `drugs`");
			}
			catch(Exception ex2)
			{
				
			}
			try
			{
				db.execSQL("DROP TABLE `groups`");
			}
			catch(Exception ex2)
			{
				
			}
			try
			{
				db.execSQL("DROP TABLE `testlab`");
			}
			catch(Exception ex2)
			{
				
			}
			try
			{
				db.execSQL("DROP TABLE `bblbbl`");
			}
			catch(Exception ex2)
			{
				
			}
			try
			{
				AssetManager asstmgr = applicationContext.getResources().getAssets();
				
				//create table for drug groups
				importAssetSql(
						"CREATE TABLE IF NOT EXISTS `groups` ( `id` INTEGER PRIMARY KEY AUTOINCREMENT, `facaption` text NOT NULL, `encaption` text NOT NULL );",
						"INSERT INTO groups (id,facaption,encaption) VALUES(",
						"');\n", asstmgr, db, "mydb33", 
						getContext().getResources().getString(R.string.installing_drug_group), 
						"select count(id) from groups",59,true,new String[]{"#","^","|"});               
				
				
				//create table for drugs
				importAssetSql(
					"CREATE TABLE IF NOT EXISTS `drugs` ( \"id\"  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n"+
					"\"group_id\"  INTEGER,\n"+
					"\"fa_name\"  TEXT,\n"+
					"\"en_name\"  TEXT,\n"+
					"\"pharmaco\"  TEXT,\n"+
					"\"mechanism\"  TEXT,\n"+
					"\"usage\"  TEXT,\n"+
					"\"fusage\"  TEXT,\n"+
					"\"warnings\"  TEXT,\n"+
					"\"side_effects\"  TEXT,\n"+
					"\"Interference\"  TEXT,\n"+
					"\"notes\"  TEXT,\n"+
					"\"usage_amount\"  TEXT,\n"+
					"\"drug_forms\"  TEXT,\n"+
					"\"stared\"  INTEGER \n"+ 
					");",
					"insert into drugs "+
					"(group_id, fa_name, en_name, pharmaco, mechanism, usage, "+
					"fusage, warnings, side_effects, Interference, notes, "+
					"usage_amount, drug_forms, stared)"+
					" VALUES('",
					"',-1);\n", asstmgr, db, "mydb3", 
					getContext().getResources().getString(R.string.installing_drug), 
					"select count(ID) from drugs",
					1365, false,new String[]{"#","}","|"});
				// Runs after the drugs transaction has committed, removing the single entry
				// matching group 54 and that name.
				db.delete("drugs", " group_id=? and en_name=? ", new String[]{"54","A.C.A"});
				
				if(isSampleMode())
				{
					db.delete("drugs", "(id % 2) <> 0", null);
				}
				
				importAssetSql(
						"CREATE TABLE `ill` (\"id\"  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n"+
						"\"encaption\"  TEXT,\n"+
						"\"facaption\"  TEXT,\n"+
						"\"generalexplain\"  TEXT,\n"+
						"\"signs\"  TEXT,\n"+
						"\"cuses\"  TEXT,\n"+
						"\"risks\"  TEXT,\n"+
						"\"prevention\"  TEXT,\n"+
						"\"consequences\"  TEXT,\n"+
						"\"complications\"  TEXT,\n"+
						"\"cure\"  TEXT,\n"+
						"\"drugs\"  TEXT,\n"+
						"\"activity\"  TEXT,\n"+
						"\"diet\"  TEXT,\n"+
						"\"godoc\"  TEXT,\n"+
						"\"stared\"  INTEGER\n"+
						");", 
						"insert into ill "+
						"(encaption,facaption,generalexplain,signs,cuses,risks,"+
						"prevention,consequences,complications,cure,drugs,activity,"+
						"diet,godoc,stared) VALUES('",
						"',-1);\n", asstmgr, db, "mydb32", 
						getContext().getResources().getString(R.string.installing_ill), 
						"select count(id) from ill",
						534, false,new String[]{"}","~","|"});  
					if(isSampleMode()) 
					{
						db.delete("ill", "(id % 2) <> 0", null);
					}
					importAssetSql("CREATE TABLE `testlab` (\"id\"  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n"+
						"\"name\"  TEXT,\n"+
						"\"min\"  TEXT,\n"+
						"\"max\"  TEXT,\n"+
						"\"unit\"  TEXT,\n"+
						"\"extra_explain\"  TEXT,\n"+
						"\"explain\"  TEXT,"+
						"\"stared\"  INTEGER\n"+
						
						");"
						, 
						"insert into testlab "+
						"(name,min,max,unit,extra_explain,explain,stared)"+
						" VALUES('",
						"',-1);\n", asstmgr, db, "mydb321", 
						getContext().getResources().getString(R.string.installing_labtest), 
						"select count(id) from testlab",
						196, false, new String[]{"~","}","|"});  
					
					db.delete("testlab", " name in(?,?,?,?) ", new String[]{"urin24 HOUR URINE","COAGULATION","Arterial Values","Venous Values"});
					if(isSampleMode()) 
					{
						db.delete("testlab", "(id % 2) <> 0", null);
					}
					// Writing the marker row last means an install that throws partway leaves no
					// marker, and the next show() rebuilds everything.
					db.execSQL("CREATE TABLE `bblbbl`"+
							"( `bblbbl` INTEGER PRIMARY KEY AUTOINCREMENT,"+
							"`screen` INTEGER,"+
							"`graphic` INTEGER"+
							");");
					db.execSQL("insert into bblbbl (screen,graphic) VALUES(0,0)");
			}catch(Exception ex2)
			{
				
			}
		}
		// These three posts queue behind every status and progress post made during the imports,
		// so the bar reaches 1000 and the dialog closes only after them.
		handler.post(new Runnable()
        {

            @Override
            public void run()
            {
            	setStatusText("Loading data...");
            }
            
        });
		handler.post(new Runnable()
        {

            @Override
            public void run()
            {
            	getProgressBar().setProgress(1000); 
                getWindow().getDecorView().requestLayout();      
                getWindow().getDecorView().invalidate();
            }
            
        });
		handler.post(new Runnable()
        {

            @Override
            public void run()
            {
            	 dismissQuietly();
            }
            
        });
		
	}
	
	
	/**
	 * Imports SQL file and execute the statements, AssetManager 
	 * and SQLiteDatabase needed to execute the queries. The asset 
	 * files are named assetPrefix followed by a dot and a running 
	 * number, like mydb3.0, mydb3.1 and so on.
	 * 
	 */
	public final void importAssetSql(String createTableSQL, String insertPrefix, String insertPostfix,
			AssetManager asstmgr, SQLiteDatabase db, String assetPrefix, 
			String status, String statusQuery, int totalRows, boolean skipBOM, String[] newlineCharsTransform) 
	{
		// Posted, not applied at once, because this runs on the worker thread.
		setStatusText(status);
		this.totalRows=totalRows;
		byte[] tmp = new byte[40960];
		db.execSQL(createTableSQL);
		// Every insert for this table runs inside this transaction; it is committed only after the
		// asset files run out.
		db.execSQL("begin transaction;");
		rowsInserted = 1;
		int fileNum=0;
		try
		{
			int totalSQLRows = 1;
			int last_len = 0;
			String old_part = "";
			while(true)
			{	InputStream s = asstmgr.open(assetPrefix+"."+(fileNum++));
				if(skipBOM)
					s.skip(6);
				while(true)
				{	
					// New bytes land after the last_len bytes carried over from the previous
					// chunk, which already sit at the buffer's start.
					int len = s.read(tmp, last_len, tmp.length-last_len);
					if(len == -1)
						break;
					len=len+last_len;
					String str = new String(tmp,0,len,"utf-8");
					if(!old_part.equals(""))
					{
						str=old_part+str;
					}
					// The last piece counts as a row only when the text ends with "|". For
					// "a#b|c#d|e", rows has three pieces and "e" is the unfinished tail; for
					// "a|b|", split drops the trailing empty piece, giving two complete rows.
					String[] rows = str.split(Pattern.quote(newlineCharsTransform[2]));
					int completeRows = rows.length-1;
					if(str.endsWith("|"))
						completeRows = rows.length;
					for(int i = 0; i < completeRows; i++)
					{
						String row = rows[i];
						
						try
						{
							// For groups, with "#" and "^", the row "5^Foo#Bar" becomes
							// "5,'Foo','Bar", which the prefix and postfix wrap as
							// VALUES(5,'Foo','Bar').
							String converted = row.replaceAll(Pattern.quote(newlineCharsTransform[0]),"','");
							converted = converted.replaceAll(Pattern.quote(newlineCharsTransform[1]),",'");
							
							db.execSQL(insertPrefix+converted+insertPostfix);
							
						} catch (Exception e) 
						{
							// A failed row is printed and skipped; counting and progress still
							// advance.
							e.printStackTrace();
						}
						// updateProgress scales by the totalRows field, not by its second
						// argument.
						updateProgress (rowsInserted,totalSQLRows);
						rowsInserted++;
						totalSQLRows++;
				
					}
					
					
					
					
					//if the chunk does not end with a delimiter, carry the 
					//unfinished tail over to the next read, else check whether 
					//the last bytes are non-ASCII (possibly a split character)
					if(!str.endsWith("|"))
					{
						int lastDelim = -1;
						try
						{
							if(rows.length == 1)
								s.available();
							for(int j = len-1; j >= 0; j--)
							{
								if(tmp[j] == '|')
								{
									// The scan runs over raw bytes, so a multi-byte character can
									// never be cut here: '|' is a single ASCII byte.
									lastDelim = j;
									break;
								}
							}
							if(lastDelim >= 0)
							{
								
								// Example: len 10 with '|' at index 6 keeps the three bytes 7 to
								// 9, moved to indexes 0 to 2 for the next read.
								last_len = len - lastDelim-1;
								for(int j = 0; j < last_len; j++)
								{
									tmp[j]=tmp[j+(len-last_len)];
								}
								old_part = "";
							}
							else
							{
								// Scans back for the last byte outside printable ASCII; if there
								// is none, s1 ends at -1.
								int s1;
								checkLoop:
								for(s1 = len-1; s1 >= 0; s1--)
								{
									if(tmp[s1] < 0x20 || tmp[s1] > 0x7e)
									{
										break checkLoop;
										
									}
								}
								// the carry starts at the first byte of that character; when there
								// is none after index 0, the whole chunk is text
								while(s1 > 0 && (tmp[s1] & 0xc0) == 0x80)
									s1--;
								// The text before the kept bytes is appended to the string carry,
								// so a row longer than the buffer keeps growing across reads until
								// its delimiter arrives.
								old_part +=
										new String(tmp,0,s1 > 0 ? s1 : len,"utf-8");
								last_len = 0;
								if(s1 > 0)
								{
									// The bytes from the lead byte onward stay raw in the buffer,
									// so a character split by the read is decoded whole once the
									// next read completes it.
									last_len = len - s1;
									for(int j = 0; j < last_len; j++)
									{
										tmp[j]=tmp[j+(len-last_len)];
									}
								} 
							}
						}catch(Exception ex)
						{
							// keep the previous carry-over length
						}
					}
					else
					{
						// The chunk ended on a delimiter, so nothing is carried over.
						last_len = 0;
						old_part = "";
					}
				}
				s.close();
			}
			
		}
		catch(Exception ex)
		{
			// opening past the last asset file ends the import
		}
		// Prints the table's row count to standard output before the commit.
		Cursor c =db.rawQuery(statusQuery, null);
		if(c.moveToFirst())
			System.out.println(":"+c.getInt(0));
		c.close();
		db.execSQL("commit transaction;");
		
	}
	
	
	@Override
	public void dismiss() 
	{
		// the dialog closes itself through dismissQuietly()
	}
	
	public ProgressBar getProgressBar()
	{
		// Looked up once and cached; later calls reuse the field.
		if(progressBar == null)
			progressBar = findViewById(R.id.progressBar1);
		return progressBar;		
	}
	
	public TextView getInfoText()
	{
		if(infoText == null)
			infoText = findViewById(R.id.txt_dialog_info);
		return infoText;		
	}
    public final boolean isSampleMode()
    {
    	return false;
    }
	
	   public void dismissQuietly()
	    {
	    		// Calls Dialog.dismiss directly, bypassing the empty override, and swallows
	    		// anything it throws.
	    		try{super.dismiss();}catch(Throwable e){}
	    }
	
	/**
	 * Can be called from the worker thread, because it only posts to the Handler.
	 */
	public final void setStatusText(final String status)
	{
		handler.post(new Runnable()
        {

            @Override
            public void run()
            {
            	getInfoText().setText(status);
            	getWindow().getDecorView().requestLayout();      
            	getWindow().getDecorView().invalidate();
            }
            
        });
	}
	
	public void updateProgress(int row, int totalRows)
	{
		// Example: row 100 of 494 with a bar maximum of 1000 gives 100/494*1000 = 202.4, truncated
		// to 202.
		progress=(int) ((float)row/this.totalRows*getProgressBar().getMax());
		if(lastProgress!=progress)
		{
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					// Reads the progress field when the Runnable runs, not when it was posted, so
					// it may show a later value.
					getProgressBar().setProgress(progress);
					getWindow().getDecorView().requestLayout();      
					getWindow().getDecorView().invalidate();
				}
		            
			});
			lastProgress = progress;
		}
		
		
	}
	
	@Override
	public void show() 
	{
		try
		{
			// A marker row means data is already installed, so show() returns without displaying
			// anything.
			SQLiteDatabase dbb = SqlOrm.getDatabase(getContext());
			Cursor c = dbb.rawQuery("select screen from bblbbl", null);
			if(c.moveToFirst())
				return;
		}
		catch(Throwable ex)
		{
			// A missing table lands here; the error is printed and installation proceeds.
			ex.printStackTrace();
		}
		System.out.println("i am shoing");
		super.show();
		// The import runs off the thread that called show(), so the posted updates can be drawn
		// while rows are inserted.
		new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				
				populateDatabase(SqlOrm.getDatabase(getContext()),getContext());
			}
		}).start();
	}

}
