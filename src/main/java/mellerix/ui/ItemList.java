/*
 * Keeps MenuItem objects in insertion order in a Vector, with an emptiness check and an
 * Enumeration over them.
 */
package mellerix.ui;

import java.util.Enumeration;
import java.util.Vector;

public class ItemList {

    Vector items=new Vector(5);

    public ItemList(){
    }

    public void add(final MenuItem c){
        items.addElement(c);
    }

    public boolean isEmpty(){
        return items.size()==0;
    }

    public Enumeration elements() {
        return items.elements();

    }


}
