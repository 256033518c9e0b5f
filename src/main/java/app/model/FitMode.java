/*
 * Ways to fit a page: to its width, its height, or both.
 */
package app.model;

public enum FitMode { WIDTH,HEIGHT,BOTH}
