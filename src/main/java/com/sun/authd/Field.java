/*
 * Holds a field's name, description, default and current value. Only the value has a setter, and
 * each change to it is reported to registered listeners as a property change named "value",
 * carrying the old and new values.
 */
package com.sun.authd;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class Field {
    private String _name;
    private String _description;
    private String _default;
    private String _value;
    private PropertyChangeSupport _pcs = new PropertyChangeSupport(this);
    private static final String sccsID = "@(#)Field.java\t1.2 99/03/24 Example Corp.";
    
    public Field() {
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public String getDefault() {
        return _default;
    }

    public String getValue() {
        return _value;
    }
    
    /**
     * PropertyChangeSupport sends no event when the old and new values are equal and non-null, so
     * setting the same value again notifies no listener.
     */
    public void setValue(String val) {
        String oldValue = _value;
        _value = val;
        _pcs.firePropertyChange("value", oldValue, val);
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _pcs.addPropertyChangeListener(listener);
    }
        
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _pcs.removePropertyChangeListener(listener);
    }
}
