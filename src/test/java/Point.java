/**
 * A bean in the default package for java2schema's tests.
 */
public class Point {

    public int x;
    public int y;
}
