// Stand-in for the FairBid SDK (com.fyber.fairbid.ads.mediation): a network FairBid mediates.
package com.fyber.fairbid.ads.mediation

class MediatedNetwork(val name: String, val version: String)
