// Stand-in for the store's in-app review ReviewInfo: what a review request gives.
package t4;

public class b_2 {
}
