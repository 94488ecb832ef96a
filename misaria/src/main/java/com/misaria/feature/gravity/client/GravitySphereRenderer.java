/*
 * Adds no behaviour of its own: GravitySphereEntity is drawn entirely by GravityMassRenderer's
 * shared cell and shell drawing.
 */
package com.misaria.feature.gravity.client;

import com.misaria.feature.gravity.entity.GravitySphereEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public final class GravitySphereRenderer extends GravityMassRenderer<GravitySphereEntity> {
    public GravitySphereRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
