// Stand-in for ML Kit's RemoteModel (not served here): the base type RemoteModelManager works with.
package com.google.mlkit.common.model

abstract class RemoteModel
