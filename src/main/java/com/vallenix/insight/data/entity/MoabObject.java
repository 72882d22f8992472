package com.vallenix.insight.data.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A Moab object (job, node, reservation, ...) identified by its name and type.
 */
@Getter
@AllArgsConstructor
public class MoabObject {
    private final String name;
    private final String type;
}
