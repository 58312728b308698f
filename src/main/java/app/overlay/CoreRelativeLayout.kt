package app.overlay

typealias CoreRelativeLayout = BaseOverlayView
