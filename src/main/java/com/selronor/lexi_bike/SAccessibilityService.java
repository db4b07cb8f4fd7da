/*
 * Lets the app act through an accessibility service. It offers a static check of whether the user
 * has enabled the service, a dialog that leads to the settings, and a static scroll entry that
 * works through the connected instance. The instance records itself in mService when connected and
 * clears it when destroyed, so ScrollActiveWindow returns false whenever no service is connected.
 * The power dialog opens only for an announcement from this app's own package whose text is
 * exactly "onChangeSystem" followed by "offPower".
 */
package com.selronor.lexi_bike;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.List;

/**
 * The accessibility service: it opens the power dialog when the app announces the power-off, and
 * scrolls the active window for the auto-scroll.
 */
public class SAccessibilityService extends AccessibilityService {
    /**
     * The connected instance, or null. It is static so that other classes can scroll without
     * holding the service.
     */
    private static SAccessibilityService mService = null;

    /** True when the enabled accessibility services list this app's service. */
    public static boolean checkAccessibilityPermissions(Context ctx) {
        // A colon-separated list of flattened component names. It is null when nothing has been
        // stored yet.
        String enabled = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;
        ComponentName self = new ComponentName(ctx, SAccessibilityService.class);
        // Each entry is unflattened and compared as a component. So the short form
        // "pkg/.SAccessibilityService" matches, while the same class name under another package
        // does not. An entry that cannot be parsed gives null and never matches.
        for (String service : enabled.split(":")) {
            if (self.equals(ComponentName.unflattenFromString(service))) return true;
        }
        return false;
    }

    /** Asks the user to turn the service on; it returns at once. */
    public static void setAccessibilityPermissions(final Activity act, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(title);
        builder.setMessage(act.getString(R.string.dialog_text23));
        builder.setPositiveButton(act.getString(R.string.dialog_text24), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(act, act.getString(R.string.accessibility_description), Toast.LENGTH_LONG).show();
                // The toast says what to switch on just as the accessibility settings open.
                act.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        builder.setNegativeButton(act.getString(R.string.dialog_text25), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The user's choice is never returned, so callers must run checkAccessibilityPermissions
        // again later.
        builder.show();
    }

    /** Scrolls the first scrollable node of the active window; false when there is none. */
    static boolean ScrollActiveWindow(boolean forward) {
        if (mService == null) return false;
        AccessibilityNodeInfo root = mService.getRootInActiveWindow();
        if (root == null) return false;
        // The search is breadth-first, so the shallowest scrollable node wins, and at equal depth
        // the earliest child wins. For example, in root → list (scrollable) → inner (scrollable),
        // only the list scrolls.
        ArrayDeque<AccessibilityNodeInfo> nodes = new ArrayDeque<AccessibilityNodeInfo>();
        nodes.add(root);
        while (!nodes.isEmpty()) {
            AccessibilityNodeInfo node = nodes.poll();
            if (node.isScrollable()) {
                // The result of performAction is returned, so false can also mean the node refused
                // to scroll.
                return node.performAction(forward ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                        : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                // getChild can return null, for instance when the window changes during the walk,
                // so such children are skipped.
                if (child != null) nodes.add(child);
            }
        }
        return false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        mService = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_ANNOUNCEMENT) return;
        // String.valueOf turns a null package name into "null", which never equals the package.
        if (!getPackageName().equals(String.valueOf(event.getPackageName()))) return;
        List<CharSequence> text = event.getText();
        // The text must have exactly two parts, in this order. Extra or missing parts open
        // nothing.
        if (text.size() == 2 && "onChangeSystem".equals(String.valueOf(text.get(0)))
                && "offPower".equals(String.valueOf(text.get(1)))) {
            performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // Only this same instance clears the field, so a newer connected instance is not lost.
        if (mService == this) mService = null;
        super.onDestroy();
    }
}
