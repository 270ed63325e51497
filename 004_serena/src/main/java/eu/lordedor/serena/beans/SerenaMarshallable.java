/*
 * Contract for objects that expose a string identifier through getID().
 */
package eu.lordedor.serena.beans;

public interface SerenaMarshallable
{		
	public String getID();
}
