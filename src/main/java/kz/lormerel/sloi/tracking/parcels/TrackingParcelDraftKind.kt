package kz.lormerel.sloi.tracking.parcels

/** What the site step does with a draft: only register it, or register it and then save it here. */
enum class TrackingParcelDraftKind { REGISTER_ONLY, REGISTER_AND_SAVE }

/** Every draft the step sees is already kept by ParcelDraftStore, so it only needs registering. */
val ParcelDraft.kind: TrackingParcelDraftKind get() = TrackingParcelDraftKind.REGISTER_ONLY
