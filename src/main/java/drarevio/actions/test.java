/*
 * Empty entry point with no behaviour; running it does nothing.
 */
package drarevio.actions;

public class test {
	public static void main(String args[]){
	}
}
