/*
 * Supplies a List through b(), and serves as the initializer that LazyValue runs. Kind 1 returns
 * the stored list itself. Other kinds call b() on the stored h.a_2 and cast the result to List.
 */
package collections;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import c.p_2;

public final class ListProvider extends i.c_2 implements h.a_2 {
  public final int kind;
  public final Object source;

  public ListProvider(h.a_2 source) {
    super();
    this.kind = 2;
    this.source = (i.c_2)source;
  }

  public ListProvider(List source, int kind) {
    super();
    this.kind = kind;
    this.source = source;
  }

  @Override
  public Object b() {
    int kind = this.kind;
    if (kind == 1) {
      // The same list instance is returned on every call, not a copy.
      return (List)this.source;
    } else {
      List list;
      try {
        list = (List)((h.a_2)this.source).b();
      } catch (SSLPeerUnverifiedException unused) {
        // An unverified peer falls back to the shared empty list
        list = p_2.a;
      }
      return list;
    }
  }
}
