/*
 * Wraps one db4o embedded database file, cfa.db4o, in the app-private "data" directory; every
 * helper instance shares a static container. db() reopens the file whenever the container is null
 * or closed, so any call after close or deleteDatabase opens it again. New items with id 0 get an
 * id from a stored counter object. The title-based methods use native query predicates that match
 * on exact title equality.
 */
package com.welsavel.CFA;

import android.content.Context;
import android.util.Log;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Predicate;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Db4oHelper {
 	/**
 	 * Static, so every Db4oHelper instance uses the same open container.
 	 */
 	private static ObjectContainer oc = null;
 	private Context mContext;

	public Db4oHelper(Context ctx) {
		mContext = ctx;
	}
	
	public ObjectContainer db() {
		try {
			// Reopens lazily; on any open failure the method returns null instead of throwing.
			if (oc == null || oc.ext().isClosed()) {
				oc = Db4oEmbedded.openFile(dbConfig(), db4oDBFullPath(mContext));
			}
			return oc;
		} catch (Exception e) {
			return null;
		}
	}
	
	private EmbeddedConfiguration dbConfig() throws IOException {
		EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
		// Indexes CFAListItem.id so that lookups by id can use the index.
		configuration.common().objectClass(CFAListItem.class).objectField("id").indexed(true);
		return configuration;
	}
	
	private String db4oDBFullPath(Context ctx) {
		// getDir("data") yields the app's "app_data" directory, so the path ends in
		// ".../app_data/cfa.db4o".
		return ctx.getDir("data", Context.MODE_PRIVATE) + "/cfa" + ".db4o";
	}
	
	public void close() {
		if (null != oc) {
			oc.close();
		}
	}

	public void deleteDatabase() {
		// The container is closed before the file is deleted; the next db() call creates a fresh
		// file.
		this.close();
		new File(db4oDBFullPath(mContext)).delete();
	}

	
	/* Insert & Update */
	public void saveCFAListItem(CFAListItem listItem) {
		// An id of 0 means unassigned; for example, with the counter at 4 the item gets id 5.
		if (listItem.id == 0)
			listItem.id = getNextId();

		db().store(listItem);
		// This commit also persists the counter stored by getNextId.
		db().commit();
	}

	/* Select */
	public CFAListItem fetchListItemById(long listItemID) {
		ObjectSet<CFAListItem> result = fetchListItemsById(listItemID);
		return result.hasNext() ? result.next() : null;
	}
	
	public ObjectSet<CFAListItem> fetchListItemsById(long listItemID) {
		CFAListItem li = new CFAListItem();
		li.id = listItemID;
		return db().queryByExample(li);
	}
	
	public int countListItems(long id) {
		ObjectSet<CFAListItem> listItems = fetchListItemsById(id);
		return null == listItems ? 0 : listItems.size();
	}

	public List<CFAListItem> fetchAllListItemRows() {
		return db().query(CFAListItem.class);
	}
	
	/* Delete */
	public void deleteListItem(long listItemID) {
		ObjectSet<CFAListItem> result = fetchListItemsById(listItemID);
		while (result.hasNext()) {
			db().delete(result.next());
		}
		db().commit();
	}

	/* Helper */
	public long getNextId() {
		// Querying by a Class returns all stored counters; the first is used, or a new one
		// starting at 0 when none exists.
		ObjectSet<Db4oIncrementedId> result = db().queryByExample(Db4oIncrementedId.class);
		Db4oIncrementedId incrementedId = null;
		if (result.hasNext()) {
			incrementedId = result.next();
		} else {
			incrementedId = new Db4oIncrementedId();
		}
		
		long nextId = incrementedId.getNextId();
		// Stored but not committed here; the caller's commit persists it.
		db().store(incrementedId);
		return nextId;
	}
	
	public void deleteCFAListItem(final CFAListItem passedListItem) {
		List<CFAListItem> result = db().query(new Predicate<CFAListItem>() {
			@Override
			public boolean match(CFAListItem listItem) {
				return passedListItem.getTitle().equals(listItem.getTitle());
			}
		});
		// Each matching object is deleted and committed one at a time.
		for (int i=0; i<result.size(); i++) {
			db().delete(result.get(i));
			db().commit();
		}		
	}
	
	public boolean isListItemSaved(final CFAListItem lookForListItem) {
		List<CFAListItem> result = db().query(new Predicate<CFAListItem>() {
			@Override
			public boolean match(CFAListItem listItem) {
				return lookForListItem.getTitle().equals(listItem.getTitle());
			}
		});

		return !result.isEmpty();
	}

	public boolean isListItemSaved(final String lookForListItemTitle) {
		List<CFAListItem> result = db().query(new Predicate<CFAListItem>() {
			@Override
			public boolean match(CFAListItem listItem) {
				return lookForListItemTitle.equals(listItem.getTitle());
			}
		});

		// Logs how many stored items match the title.
		Log.d(CFAApplication.TAG, "List size: " + result.size());
		return !result.isEmpty();
	}

	public List<CFAListItem> getListItem(final CFAListItem lookForListItem) {
		List<CFAListItem> result = db().query(new Predicate<CFAListItem>() {
			@Override
			public boolean match(CFAListItem listItem) {
				return lookForListItem.getTitle().equals(listItem.getTitle());
			}
		});

		return result;
	}

	public List<CFAListItem> getListItem(final String lookForListItemTitle) {
		List<CFAListItem> result = db().query(new Predicate<CFAListItem>() {
			@Override
			public boolean match(CFAListItem listItem) {
				return lookForListItemTitle.equals(listItem.getTitle());
			}
		});

		return result;
	}
}
