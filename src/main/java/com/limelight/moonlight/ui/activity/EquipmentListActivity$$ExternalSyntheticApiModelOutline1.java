/*
 * Declares an empty abstract class in this package, with no fields or methods.
 */
package com.limelight.moonlight.ui.activity;

public abstract class EquipmentListActivity$$ExternalSyntheticApiModelOutline1 {
}
