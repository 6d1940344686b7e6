package com.lorrelix.homeinn.model

import java.io.Serializable

class ScoreRecord : Serializable
