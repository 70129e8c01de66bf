package unnamed;

/** An int array paired with a count. */
public final class IntList
{
  public int[] data;
  /**
   * Nothing here keeps count in step with data's length.
   */
  public int count;
}
