/*
 * Marker objects compared by identity. UNINITIALIZED flags an unset LazyValue and UNIT prints as
 * kotlin.Unit; every other kind uses Object's default toString.
 */
package core;

public final class Sentinel {
  public static final Sentinel UNINITIALIZED = new Sentinel(0);
  public static final Sentinel UNIT = new Sentinel(1);
  public final int kind;

  public Sentinel(int kind) {
    this.kind = kind;
  }

  @Override
  public String toString() {
    int kind = this.kind;
    if (kind == 0) {
      return super.toString();
    } else if (kind == 1) {
      return "kotlin.Unit";
    } else {
      return super.toString();
    }
  }
}
