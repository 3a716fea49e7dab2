/*
 * Resource kinds, each with a mutable alive flag that starts false.
 */
package c7;

public enum IResType {
	IV, IA, GPS, OA;
	
	public boolean mIsAlive=false;
	
	private IResType() {
	}
	
	
}
