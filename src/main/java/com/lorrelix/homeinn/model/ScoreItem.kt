package com.lorrelix.homeinn.model

import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable
class ScoreItem : Serializable
