package com.ralrifen.cli.plugin
