/*
 * Keyboard class entry holding an id and a name, with Lombok accessors, both constructors and
 * equality on both fields.
 */
package com.limelight.moonlight.model.adapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class KeyboardItem {
    private Long id; // 键盘类 ID
    private String name; // 键盘类名称
}
