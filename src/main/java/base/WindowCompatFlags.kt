package base

import android.view.View

class WindowCompatFlags(val view: View?)
