// Stand-in for the APICloud engine: the widget (the app's pages under assets/widget) that a
// module runs in; UZUtility resolves widget:// paths against it.
package com.uzmap.pkg.uzcore;

public class UZWidgetInfo {
}
