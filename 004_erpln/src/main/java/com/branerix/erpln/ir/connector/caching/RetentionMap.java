/*
 * Stamps each Datafile or CachedImage value with the current time when it is stored through put or
 * putAll or looked up through get, so a cleanup pass can compare those stamps with a retention
 * time. Other value types pass through unchanged, and reads that bypass get, such as iterating
 * values(), leave stamps as they are.
 */
package com.branerix.erpln.ir.connector.caching;

import com.branerix.erpln.ir.connector.images.CachedImage;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HashMap that retains a timestamp of the last retrieval of the object it is
 * storing.
 */
public class RetentionMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	@Override
	public V get(final Object object) {
		final V result = super.get(object);
		// A missing key returns null, which fails both instanceof checks, so nothing is stamped.
		if (result instanceof Datafile) {
			((Datafile) result).setLastRetrievalTimeStamp(getTimeStamp());
		}
		if (result instanceof CachedImage) {
			((CachedImage) result).setLastRetrievalTimeStamp(getTimeStamp());
		}
		return result;
	}

	@Override
	public V put(final K key, final V value) {
		if (value instanceof Datafile) {
			((Datafile) value).setLastRetrievalTimeStamp(getTimeStamp());
		}
		if (value instanceof CachedImage) {
			((CachedImage) value).setLastRetrievalTimeStamp(getTimeStamp());
		}
		return super.put(key, value);
	}

	@Override
	public void putAll(final Map<? extends K, ? extends V> map) {
		final Collection<? extends V> c = map.values();
		final Iterator<? extends V> it = c.iterator();
		while (it.hasNext()) {
			final V obj = it.next();
			if (obj instanceof Datafile) {
				((Datafile) obj).setLastRetrievalTimeStamp(getTimeStamp());
			}
			if (obj instanceof CachedImage) {
				((CachedImage) obj).setLastRetrievalTimeStamp(getTimeStamp());
			}
		}
		super.putAll(map);
	}

	private long getTimeStamp() {
		// Wrapping in Timestamp returns the same epoch milliseconds as Date.getTime().
		return new Timestamp(new Date().getTime()).getTime();
	}

}
