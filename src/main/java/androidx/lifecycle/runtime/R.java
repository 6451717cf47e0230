package androidx.lifecycle.runtime;

public final class R {

  private R() {}

  /**
   * The helper class to contain resource integer names.
   *
   * @see R
   */
  public static final class id {

    private id() {}

    public static final int view_tree_lifecycle_owner = 2131165617;
  }

}
