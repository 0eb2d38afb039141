/*
 * Declares an empty abstract class in this package, with no members.
 */
package com.limelight.moonlight.ui.dialog;

public abstract class OrderInfoDialogFragment$$ExternalSyntheticBackportWithForwarding0 {
}
