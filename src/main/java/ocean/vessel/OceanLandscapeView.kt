package ocean.vessel

import yo.lib.gl.stage.landscape.LandscapeView

/** The ocean landscape's view; the water layer is drawn from its screen texture. */
class OceanLandscapeView(landscape: OceanLandscape) : LandscapeView(landscape)
