# Stand-in for JupyterLab: Debian has none, so `python -m jupyterlab` runs Debian's jupyter_server (see __main__.py).
