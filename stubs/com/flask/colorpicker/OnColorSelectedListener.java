// Stand-in for com.flask.colorpicker.OnColorSelectedListener (QuadFlask's colorpicker library), which
// no registry serves. Written from the app's callers: told the colour picked on the wheel.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
