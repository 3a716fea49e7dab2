/*
 * Declares a package-private class holding a single package-visible String field.
 */
package c7;

class SrcSets {
    String Attr0;
    
}
