package com.dormevio.gdevs.ui.main
