/*
 * Declares a class, extending nothing, whose constructor and three callback-style methods each
 * throw java.lang.Error with a fixed message. Creating an instance therefore fails immediately,
 * and no method ever returns normally. The Android Bundle, Menu and MenuItem imports serve only as
 * parameter types.
 */
package com.example.acra;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity {

	/**
	 * Construction always ends in the thrown Error, and a subclass constructor would reach it
	 * through super, so no instance of this type can ever exist.
	 */
	public MainActivity() {
		throw new Error("Unresolved compilation problems: \n" + 
				"\tThe import android.support.v7 cannot be resolved\n" + 
				"\tActionBarActivity cannot be resolved to a type\n" + 
				"\tThe method onCreate(Bundle) of type MainActivity must override or implement a supertype method\n" + 
				"\tActionBarActivity cannot be resolved to a type\n" + 
				"\tR cannot be resolved to a variable\n" + 
				"\tThe method onCreateOptionsMenu(Menu) of type MainActivity must override or implement a supertype method\n" + 
				"\tThe method getMenuInflater() is undefined for the type MainActivity\n" + 
				"\tR cannot be resolved to a variable\n" + 
				"\tThe method onOptionsItemSelected(MenuItem) of type MainActivity must override or implement a supertype method\n" + 
				"\tR cannot be resolved to a variable\n" + 
				"\tActionBarActivity cannot be resolved to a type\n");
	}

	
	/**
	 * Throws before using savedInstanceState, so the argument has no effect.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		throw new Error("Unresolved compilation problems: \n" + 
				"\tThe method onCreate(Bundle) of type MainActivity must override or implement a supertype method\n" + 
				"\tActionBarActivity cannot be resolved to a type\n" + 
				"\tR cannot be resolved to a variable\n");
	}

	
	/**
	 * Declared to return a boolean, but the throw comes first, so callers receive the Error
	 * instead of a value.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		throw new Error("Unresolved compilation problems: \n" + 
				"\tThe method onCreateOptionsMenu(Menu) of type MainActivity must override or implement a supertype method\n" + 
				"\tThe method getMenuInflater() is undefined for the type MainActivity\n" + 
				"\tR cannot be resolved to a variable\n");
	}

	
	/**
	 * Behaves like the other methods: the item argument is ignored and the Error is thrown.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		throw new Error("Unresolved compilation problems: \n" + 
				"\tThe method onOptionsItemSelected(MenuItem) of type MainActivity must override or implement a supertype method\n" + 
				"\tR cannot be resolved to a variable\n" + 
				"\tActionBarActivity cannot be resolved to a type\n");
	}

}
