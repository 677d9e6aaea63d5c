pong
