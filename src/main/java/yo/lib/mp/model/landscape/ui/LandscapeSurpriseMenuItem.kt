/*
 * Serializable shapes for a landscape manifest's surprise menu and its labelled items.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.Serializable

@Serializable
class LandscapeSurpriseMenuItem(val id: String, val label: String, val emoji: String? = null)

@Serializable
class LandscapeSurpriseMenuUi(val children: List<LandscapeSurpriseMenuItem>)
