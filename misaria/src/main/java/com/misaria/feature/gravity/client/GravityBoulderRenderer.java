/*
 * Adds no behaviour of its own: GravityBoulderEntity is drawn entirely by GravityMassRenderer's
 * shared cell and shell drawing.
 */
package com.misaria.feature.gravity.client;

import com.misaria.feature.gravity.entity.GravityBoulderEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public final class GravityBoulderRenderer extends GravityMassRenderer<GravityBoulderEntity> {
    public GravityBoulderRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
