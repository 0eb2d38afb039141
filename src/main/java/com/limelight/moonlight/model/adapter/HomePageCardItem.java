/*
 * Data for one home page card; the only constructor takes all four fields, as @Data adds none
 * alongside @AllArgsConstructor.
 */
package com.limelight.moonlight.model.adapter;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class HomePageCardItem {
    private String title;
    private String description;
    private int iconRes;
    private Class<?> targetActivity;
}
