// Stand-in for the FairBid SDK's base of its network adapters (com.fyber.fairbid.mediation.abstr), as the
// project's copy of the ad image reporter names it.
package com.fyber.fairbid.mediation.abstr

abstract class NetworkAdapter
