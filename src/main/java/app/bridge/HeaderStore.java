/*
 * Wraps one untyped delegate whose type is fixed by the constructor and used through casts. It can
 * be a flat name/value list that builds OkHttp Headers, a route set, a host activity receiving
 * page scripts, a connection pool or a cached thread pool.
 */
package app.bridge;

import com.selnovan.walkietalkiehrl.WalkieTalkieActivity;

import okhttp3.Headers;
import okhttp3.Route;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.connection.RealConnectionPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The delegate type depends on the constructor: ArrayList (kind 3), LinkedHashSet of Route (kind
 * 5), RealConnectionPool, ThreadPoolExecutor, or the object passed in. Each method casts it and needs the
 * matching type.
 */
public final class HeaderStore implements Iterable {
  public final Object delegate;

  public HeaderStore(Object delegate) {
    this.delegate = delegate;
  }

  public void addHeader(String name, String value) {
    final ArrayList<String> headers = (ArrayList<String>) delegate;
    headers.add(name);
    // Names are kept as given while values are trimmed, so " a " is stored as "a".
    headers.add(value.trim());
  }

  public Headers build() {
    final ArrayList<String> headers = (ArrayList<String>) delegate;
    // Headers.of reads the array as alternating names and values, so the list must hold an even
    // number of entries.
    String[] array = new String[headers.size()];
    headers.toArray(array);
    return Headers.of(array);
  }

  public synchronized void connected(Route route) {
    ((LinkedHashSet<Route>) delegate).remove(route);
  }

  public void updateOnlineUsers(int count, int total) {
    String script = "window.WalkieApp&&window.WalkieApp.onlineUsers(" + count + "," + total + ");";
    ((WalkieTalkieActivity) delegate).runScript(script);
  }

  public void updateSpeaker(String speaker, boolean active) {
    String script = "window.WalkieApp&&window.WalkieApp.speaker(" + active + ","
      + WalkieTalkieActivity.jsQuote(speaker) + ");";
    ((WalkieTalkieActivity) delegate).runScript(script);
  }

  // Headers are stored as name/value pairs; drops every pair with the given name.
  public void removeAll(String name) {
    int index = 0;
    while (true) {
      final ArrayList<String> headers = (ArrayList<String>) delegate;
      if (index >= headers.size()) {
        return;
      }
      if (name.equalsIgnoreCase(headers.get(index))) {
        headers.remove(index);
        headers.remove(index);
        // After a pair is removed, the next pair has moved into this index, so stepping back 2
        // before the += 2 rechecks the same slot; for [A,1,A,2] and name "a", index 0 is checked
        // twice and the list ends empty.
        index -= 2;
      }
      index += 2;
    }
  }

  @Override public Iterator iterator() {
    return ((List) delegate).iterator();
  }

  public HeaderStore(int kind) {
    switch (kind) {
      case 3:
        delegate = new ArrayList<>(20);
        return;
      case 5:
        delegate = new LinkedHashSet<>();
        return;
      default: {
        TimeUnit unit = TimeUnit.MINUTES;
        // Kinds other than 3 and 5 build a pool that keeps up to 5 idle connections for 5 minutes.
        delegate = new RealConnectionPool(TaskRunner.INSTANCE, 5, 5L, unit);
        return;
      }
    }
  }

  public HeaderStore(ThreadFactory threadFactory) {
    // With no core threads and a SynchronousQueue, each task runs at once on an idle or new
    // thread; idle threads end after 60 seconds.
    delegate = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
      new SynchronousQueue(), threadFactory);
  }
}
